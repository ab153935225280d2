/*
 * Stand-in for xyz.sahildave.widget.SearchViewLayout (searchviewlayout 0.6, not served): a
 * collapsed search box that expands, on a tap, into a search field above the given content
 * fragment, filling its parent and sliding the given toolbar away. Typing goes to the
 * SearchBoxListener, the keyboard's search action to the SearchListener; the background cross-fades
 * between the two transition drawables.
 */
package xyz.sahildave.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class SearchViewLayout extends FrameLayout {

    public interface SearchListener {
        void onFinished(String searchKeyword);
    }

    public interface OnToggleAnimationListener {
        void onStart(boolean expanding);

        void onFinish(boolean expanded);
    }

    public interface SearchBoxListener {
        void beforeTextChanged(CharSequence s, int start, int count, int after);

        void onTextChanged(CharSequence s, int start, int before, int count);

        void afterTextChanged(Editable s);
    }

    private static final int ANIMATION_DURATION = 200;

    private final TextView collapsedBox;
    private final LinearLayout expandedBox;
    private final EditText searchEditText;
    private final FrameLayout expandedContent;
    private boolean expanded;
    private int collapsedHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private FragmentManager fragmentManager;
    private Fragment contentFragment;
    private Toolbar toolbar;
    private TransitionDrawable backgroundTransition;
    private SearchListener searchListener;
    private OnToggleAnimationListener toggleListener;
    private SearchBoxListener searchBoxListener;

    public SearchViewLayout(Context context) {
        this(context, null);
    }

    public SearchViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        collapsedBox = new TextView(context);
        collapsedBox.setGravity(Gravity.CENTER_VERTICAL);
        collapsedBox.setMinHeight(dp(48));
        collapsedBox.setPadding(dp(16), 0, dp(16), 0);
        collapsedBox.setCompoundDrawablesRelativeWithIntrinsicBounds(androidx.appcompat.R.drawable.abc_ic_search_api_material, 0, 0, 0);
        collapsedBox.setCompoundDrawablePadding(dp(16));
        collapsedBox.setOnClickListener(v -> expand(true));
        column.addView(collapsedBox, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        expandedBox = new LinearLayout(context);
        expandedBox.setOrientation(LinearLayout.HORIZONTAL);
        expandedBox.setGravity(Gravity.CENTER_VERTICAL);
        expandedBox.setVisibility(GONE);
        ImageButton backButton = new ImageButton(context);
        backButton.setImageResource(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        backButton.setBackground(null);
        backButton.setOnClickListener(v -> collapse());
        expandedBox.addView(backButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        searchEditText = new EditText(context);
        searchEditText.setSingleLine();
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.setBackground(null);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (searchBoxListener != null) searchBoxListener.beforeTextChanged(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (searchBoxListener != null) searchBoxListener.onTextChanged(s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (searchBoxListener != null) searchBoxListener.afterTextChanged(s);
            }
        });
        searchEditText.setOnEditorActionListener((v, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                if (searchListener != null) searchListener.onFinished(searchEditText.getText().toString());
                return true;
            }
            return false;
        });
        expandedBox.addView(searchEditText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        column.addView(expandedBox, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        expandedContent = new FrameLayout(context);
        expandedContent.setId(View.generateViewId());
        expandedContent.setVisibility(GONE);
        column.addView(expandedContent, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public void setExpandedContentSupportFragment(FragmentActivity activity, Fragment contentSupportFragment) {
        this.fragmentManager = activity.getSupportFragmentManager();
        this.contentFragment = contentSupportFragment;
    }

    public void handleToolbarAnimation(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    public void setHint(String hint) {
        collapsedBox.setHint(hint);
        searchEditText.setHint(hint);
    }

    public void setTransitionDrawables(Drawable collapsedDrawable, Drawable expandedDrawable) {
        backgroundTransition = new TransitionDrawable(new Drawable[]{collapsedDrawable, expandedDrawable});
        backgroundTransition.setCrossFadeEnabled(true);
        setBackground(backgroundTransition);
        if (expanded) {
            backgroundTransition.startTransition(0);
        }
        // The collapsed box's hint and icon: dark on a light background, light on a dark one.
        if (collapsedDrawable instanceof ColorDrawable) {
            int color = ColorUtils.calculateLuminance(((ColorDrawable) collapsedDrawable).getColor()) > 0.5 ? 0x8A000000 : 0xB3FFFFFF;
            collapsedBox.setHintTextColor(color);
            collapsedBox.setCompoundDrawableTintList(ColorStateList.valueOf(color));
        }
    }

    public void setSearchListener(SearchListener listener) {
        this.searchListener = listener;
    }

    public void setOnToggleAnimationListener(OnToggleAnimationListener listener) {
        this.toggleListener = listener;
    }

    public void setSearchBoxListener(SearchBoxListener listener) {
        this.searchBoxListener = listener;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand(boolean requestFocus) {
        if (expanded) {
            return;
        }
        if (toggleListener != null) toggleListener.onStart(true);
        expanded = true;

        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            collapsedHeight = params.height;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }
        collapsedBox.setVisibility(GONE);
        expandedBox.setVisibility(VISIBLE);
        expandedContent.setVisibility(VISIBLE);
        // The content fragment is added on the first expand and kept, so its results stay.
        if (fragmentManager != null && contentFragment != null && !contentFragment.isAdded()) {
            fragmentManager.beginTransaction().add(expandedContent.getId(), contentFragment).commit();
        }
        if (backgroundTransition != null) {
            backgroundTransition.startTransition(ANIMATION_DURATION);
        }
        if (toolbar != null) {
            toolbar.animate().translationY(-toolbar.getHeight()).alpha(0f).setDuration(ANIMATION_DURATION);
        }
        if (requestFocus) {
            searchEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
        }
        expandedBox.setAlpha(0f);
        expandedBox.animate().alpha(1f).setDuration(ANIMATION_DURATION).withEndAction(() -> {
            if (toggleListener != null) toggleListener.onFinish(true);
        });
    }

    public void collapse() {
        if (!expanded) {
            return;
        }
        if (toggleListener != null) toggleListener.onStart(false);
        expanded = false;

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        searchEditText.clearFocus();

        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = collapsedHeight;
            setLayoutParams(params);
        }
        expandedBox.setVisibility(GONE);
        expandedContent.setVisibility(GONE);
        collapsedBox.setVisibility(VISIBLE);
        if (backgroundTransition != null) {
            backgroundTransition.reverseTransition(ANIMATION_DURATION);
        }
        if (toolbar != null) {
            toolbar.animate().translationY(0f).alpha(1f).setDuration(ANIMATION_DURATION);
        }
        collapsedBox.setAlpha(0f);
        collapsedBox.animate().alpha(1f).setDuration(ANIMATION_DURATION).withEndAction(() -> {
            if (toggleListener != null) toggleListener.onFinish(false);
        });
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
