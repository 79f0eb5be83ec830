/*
 * Builds a search bar from search_bar_common: a text box, a clear button and an optional sort
 * button that opens a SortingPopup. Text changes, the keyboard search action, the clear button and
 * popup selections are forwarded to one SearchViewListener. Each search call carries the current
 * sortingPosition. setSortArray must supply options before the sort button does anything.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.socialgoodsummit18.R;

public class CustomSearchView extends FrameLayout {

    private EditText editText;
    /**
     * hint is read from XML before init; arr holds the sort labels for the popup.
     */
    private String hint, arr[];
    private Context context;
    private ImageView imgCancel;
    /**
     * Index of the last chosen sort option; starts at 0 and is sent with every onSearch.
     */
    private int sortingPosition;
    private ImageView btnSort;
    private SortingPopup popup;
    /**
     * When true, every text change sends onSearch; when false, only the keyboard search action
     * does.
     */
    private boolean incrementalSearch = true;
    private SearchViewListener listener;

    /**
     * Records the chosen index before notifying, so searches after this use the new sort option.
     */
    private AdapterView.OnItemClickListener sortingPopupItemclick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (popup != null) {
                popup.hidePopup();
                sortingPosition = position;

                if (listener != null) {
                    listener.onSort(parent, view, position, id);
                }
            }
        }
    };

    public CustomSearchView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    /**
     * Only this constructor reads searchHint; the others leave the layout's own hint.
     */
    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomSearchView);
        hint = a.getString(R.styleable.CustomSearchView_searchHint);
        a.recycle();
        init();
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {

        // The layout is attached to this FrameLayout, so the returned view is this view and the
        // lookups search its children.
        View view = LayoutInflater.from(context).inflate(R.layout.search_bar_common, this, true);

        editText = (EditText) view.findViewById(R.id.et_search);
        imgCancel = (ImageView) view.findViewById(R.id.btnCancelSearch);
        btnSort = (ImageView) view.findViewById(R.id.btn_sort);

        // A null or empty hint is skipped, keeping the layout's hint.
        setSearchHint(hint);

        // The watcher and click listener fields are declared below but are initialized before any
        // constructor body runs, so they are set when init uses them.
        editText.addTextChangedListener(watcher);
        imgCancel.setOnClickListener(onCancelSearchClick);
        btnSort.setOnClickListener(onSortClickListener);
        imgCancel.setVisibility(GONE);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Hides the keyboard and sends the full text with the current sort index. It
                // returns true only for the search action, letting other actions run their default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    try {
                        InputMethodManager lManager =
                                (InputMethodManager) context.getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                        lManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (listener != null) {
                        listener.onSearch(editText.getText().toString(), sortingPosition);
                    }

                    result = true;
                }

                return result;
            }
        });

    }

    public void setSortArray(String[] arr) {
        // Null or empty only hides the button; any earlier arr and popup are kept, so showing the
        // button again with setSortEnable reuses them.
        if (arr == null || arr.length == 0) {
            setSortEnable(false);
        } else {
            setSortEnable(true);
            this.arr = arr;
            initCategoryPopUpWindow();
        }
    }

    public void setSortArray(int arr) {
        setSortArray(context.getResources().getStringArray(arr));
    }

    /**
     * Initialize popup
     */
    private void initCategoryPopUpWindow() {
        if (arr != null) {
            // Each call builds a new popup, so the selection listener must be set on its list
            // every time.
            popup = new SortingPopup(context, arr);
            popup.getSortingListview().setOnItemClickListener(sortingPopupItemclick);
        }
    }


    private OnClickListener onCancelSearchClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clearing the text also runs the watcher, so with incremental search on the listener
            // receives onSearch with an empty query before onSearchClear.
            editText.setText("");
            if (listener != null) {
                listener.onSearchClear();
            }
        }
    };

    private OnClickListener onSortClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (popup != null) {
                // With no sort array set there is no popup, and the tap does nothing.
                popup.showPopup(btnSort, sortingPosition);
            }
        }
    };
    private TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // The clear button is shown only while there is text.
            if (s.length() > 0) {
                imgCancel.setVisibility(View.VISIBLE);
            } else {
                imgCancel.setVisibility(View.GONE);
            }
            if (listener != null && incrementalSearch) {
                listener.onSearch(s, sortingPosition);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
        // Puts the cursor after the last character. The watcher also fires here, so incremental
        // search sends onSearch.
        editText.setSelection(editText.getText().toString().length());
    }

    public EditText getSearchBox() {
        return editText;
    }

    /**
     * Unlike setSearchHint, this stores and applies the hint even when it is empty.
     */
    public void setHint(String hint) {
        this.hint = hint;
        editText.setHint(hint);
    }

    public int getSortingPosition() {
        return sortingPosition;
    }

    /**
     * Only the stored index changes: no onSort is sent. The popup receives the new index the next
     * time it is shown.
     */
    public void setSortingPosition(int position) {
        this.sortingPosition = position;
    }

    public ImageView getSortingButton() {
        return btnSort;
    }

    public void setSortEnable(boolean enable) {
        if (enable) {
            btnSort.setVisibility(VISIBLE);
        } else {
            btnSort.setVisibility(GONE);
        }
    }

    public void setSearchHint(String hint) {
        if (!TextUtils.isEmpty(hint)) {
            editText.setHint(hint);
        }
    }

    public void setSearchHint(int hint) {
        setSearchHint(context.getString(hint));
    }

    public void setSearchListener(SearchViewListener listener) {
        this.listener = listener;
    }

    /**
     * Runs the watcher like any text change but does not call onSearchClear, unlike the clear
     * button.
     */
    public void clearSearch() {
        if (editText != null) {
            editText.setText("");
        }
    }

    public void setIncrementalSearch(boolean incrementalSearch) {
        this.incrementalSearch = incrementalSearch;
    }

    /**
     * onSort reports a popup selection; onSearch reports a query with the sort index;
     * onSearchClear follows the clear button.
     */
    public interface SearchViewListener {
        void onSort(AdapterView<?> parent, View view, int position, long id);

        void onSearch(CharSequence query, int sortingPosition);

        void onSearchClear();
    }
}
