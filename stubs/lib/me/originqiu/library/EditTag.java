// Stand-in for EditTag (me.originqiu.library:EditTag, which the registry does not serve): a column of tags, each added once the add callback accepts it and removed when tapped.
package me.originqiu.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EditTag extends LinearLayout {

    public interface TagAddCallback {
        /** Returns true to accept the tag. */
        boolean onTagAdd(String tagValue);
    }

    public interface TagDeletedCallback {
        void onTagDelete(String tagValue);
    }

    // In the order added; the child views stand at the same indexes.
    private final List<String> tags = new ArrayList<>();
    private TagAddCallback tagAddCallback;
    private TagDeletedCallback tagDeletedCallback;

    public EditTag(Context context) {
        this(context, null);
    }

    public EditTag(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setTagAddCallBack(TagAddCallback callback) {
        tagAddCallback = callback;
    }

    public void setTagDeletedCallback(TagDeletedCallback callback) {
        tagDeletedCallback = callback;
    }

    /** Asks the add callback first; an accepted tag is shown last, as a label that removes it when tapped. */
    public void addTag(String tagValue) {
        if (tagAddCallback != null && !tagAddCallback.onTagAdd(tagValue)) {
            return;
        }
        tags.add(tagValue);

        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        TextView tagView = new TextView(getContext());
        tagView.setText(tagValue + "  \u00D7");
        tagView.setTextColor(0xFF0D47A1);
        tagView.setBackgroundColor(0xFFD6E4F5);
        tagView.setPadding(padding, padding / 2, padding, padding / 2);
        tagView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                removeTag(view);
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = padding / 2;
        addView(tagView, params);
    }

    public List<String> getTagList() {
        return new ArrayList<>(tags);
    }

    private void removeTag(View tagView) {
        int index = indexOfChild(tagView);
        String tagValue = tags.remove(index);
        removeViewAt(index);
        if (tagDeletedCallback != null) {
            tagDeletedCallback.onTagDelete(tagValue);
        }
    }
}
