/*
 * Lets the user search for a place and pick it as the trip's start or end point, working on views
 * and preferences that belong to the host FinalMainActivity. onActivityCreated wires the views,
 * reads the "shareData" preferences and starts a first nearby search. After that, text edits, the
 * cross-city checkbox and the retry view choose between two searches. poiSearch runs an AMap
 * keyword search around the stored location, while inputSearch asks AMap for input tips in the
 * stored city, or without a city limit when the cross-city flag is "1". Both rebuild mData with
 * the same keys, pass it to the adapter and switch among the progress, empty, error and list
 * views, and choosing a row hands its coordinates to the host activity and returns to the index
 * fragment.
 */
package garlerix.com.customer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FinalFragmentSearchPoi extends Fragment implements View.OnClickListener {
    /**
     * Set in onActivityCreated; poiSearch, inputSearch and onClick use it without a null check, so
     * they need a FinalMainActivity host.
     */
    private FinalMainActivity finalMainActivity = null;

    private FinalAdapterSearchPoiAdapter finalAdapterSearchPoiAdapter;
    /**
     * Rebuilt on each successful search; every row maps title, address, distance, poiId, poiLat
     * and poiLng to strings, which the chooser reads back.
     */
    private List<HashMap<String, String>> mData;
    private RecyclerView mRecyclerView;
    /**
     * Read once from preferences; text edits start no search unless both are non-null, and
     * poiSearch quits quietly if either fails to parse.
     */
    private String currentLat;
    private String currentLon;
    /**
     * Set only in afterTextChanged, so searches started during setup use a null keyword.
     */
    private String inputString;
    /**
     * Null or "0" makes a chosen row the start place; any other value makes it the end place.
     */
    private String searchPoiFrom;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_final_search_poi, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // A host that is not a FinalMainActivity throws ClassCastException here; a null host skips
        // all setup.
        finalMainActivity = (FinalMainActivity) getActivity();

        if (finalMainActivity != null) {

            EditText mEditText = finalMainActivity.findViewById(R.id.searchEdit);
            mEditText.setFocusable(true);

            CheckBox checkBoxIsToAnotherCity = (CheckBox)finalMainActivity.findViewById(R.id.checkBoxIsToAnotherCity);
            // The stored flag follows the box: checking saves "1" and runs inputSearch, unchecking
            // saves "0" and runs poiSearch.
            checkBoxIsToAnotherCity.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if(isChecked){
                    finalMainActivity.getSharedPreferences("shareData", Context.MODE_PRIVATE).edit().putString("isToAnotherCity", "1").apply();
                    inputSearch();
                }else{
                    finalMainActivity.getSharedPreferences("shareData", Context.MODE_PRIVATE).edit().putString("isToAnotherCity", "0").apply();
                    poiSearch();
                }
            });
            String isToAnotherCity = finalMainActivity.getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("isToAnotherCity", null);
            // The listener is already attached, so a call that changes the box runs it: a stored
            // "1" checks the box, rewrites "1" and starts inputSearch before the poiSearch below.
            checkBoxIsToAnotherCity.setChecked(false);
            if(isToAnotherCity != null && isToAnotherCity.equals("1")){
                checkBoxIsToAnotherCity.setChecked(true);
            }
            searchPoiFrom = finalMainActivity.getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("searchPoiFrom", null);

            finalMainActivity.findViewById(R.id.wifiError).setOnClickListener(this);
            finalMainActivity.findViewById(R.id.textViewClose).setOnClickListener(this);
            finalMainActivity.findViewById(R.id.imageViewClear).setOnClickListener(this);

            finalAdapterSearchPoiAdapter = new FinalAdapterSearchPoiAdapter(finalMainActivity);
            // In end mode (say searchPoiFrom "1") the row only becomes the end place; in start
            // mode (null or "0") it becomes the start place and the camera moves there.
            // Coordinates are parsed back from the mData strings, and the index fragment is shown
            // even when a row has none.
            finalAdapterSearchPoiAdapter.setChooseInterFace(map -> {
                closeKeyBoard();
                if (searchPoiFrom != null && !searchPoiFrom.equals("0")) {
                    if(map.get("poiLat") != null && map.get("poiLng") != null){
                        String poiLat = map.get("poiLat");
                        String poiLng = map.get("poiLng");
                        if(poiLat != null && poiLng != null){
                            finalMainActivity.setEndPlace(Double.valueOf(poiLat), Double.valueOf(poiLng), map.get("title"));
                        }
                    }
                } else {
                    if(map.get("poiLat") != null && map.get("poiLng") != null){
                        String poiLat = map.get("poiLat");
                        String poiLng = map.get("poiLng");
                        if(poiLat != null && poiLng != null){
                            finalMainActivity.setStartPlace(Double.valueOf(poiLat), Double.valueOf(poiLng), map.get("title"));
                            finalMainActivity.moveCamara(Double.valueOf(poiLat), Double.valueOf(poiLng));
                        }
                    }
                }
                finalMainActivity.showFragment(new FinalFragmentIndex(), "fragment_final_index");
            });

            mRecyclerView = finalMainActivity.findViewById(R.id.mRecyclerView);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(finalMainActivity));
            mRecyclerView.setAdapter(finalAdapterSearchPoiAdapter);

            currentLat = finalMainActivity.getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("currentLat", null);
            currentLon = finalMainActivity.getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("currentLon", null);

            // Runs before any typing, centred on the stored location; it does nothing when that
            // location is missing or unparsable.
            poiSearch();

            // The hint follows the same mode test that picks setEndPlace or setStartPlace in the
            // chooser.
            if (searchPoiFrom != null && !searchPoiFrom.equals("0")) {
                mEditText.setHint(new SpannableString("到哪儿去"));
            } else {
                mEditText.setHint(new SpannableString("从哪儿出发"));
            }

            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if(s.toString().equals("")){
                        finalMainActivity.findViewById(R.id.imageViewClear).setVisibility(View.GONE);
                    }else{
                        finalMainActivity.findViewById(R.id.imageViewClear).setVisibility(View.VISIBLE);
                    }
                    inputString = s.toString();

                    // Example: searchPoiFrom "1" always uses input tips; "0" uses them only with
                    // flag "1", and the nearby search with "0" or no flag. inputSearch does not
                    // use the coordinates, yet this path still needs both stored.
                    if (currentLat != null && currentLon != null) {
                        if (searchPoiFrom != null && !searchPoiFrom.equals("0")) {
                            inputSearch();
                        }else{
                            String isToAnotherCity = finalMainActivity.getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("isToAnotherCity", null);
                            if(isToAnotherCity != null){
                                if(isToAnotherCity.equals("1")){
                                    inputSearch();
                                }else{
                                    poiSearch();
                                }
                            }else{
                                poiSearch();
                            }
                        }
                    }
                }
            });
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Hides the soft keyboard only when the input method is active and the focused view has a
     * window token; otherwise it does nothing.
     */
    private void closeKeyBoard() {
        if (finalMainActivity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) finalMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager.isActive() && finalMainActivity.getCurrentFocus() != null && finalMainActivity.getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(finalMainActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private void poiSearch() {
        double c1;
        double c2;
        try {
            // Double.valueOf throws on null or malformed text; returning here leaves every view as
            // it was.
            c1 = Double.valueOf(currentLat);
            c2 = Double.valueOf(currentLon);
        } catch (Exception e) {
            return;
        }

        finalMainActivity.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        finalMainActivity.findViewById(R.id.wifiError).setVisibility(View.GONE);
        finalMainActivity.findViewById(R.id.emptybox).setVisibility(View.GONE);
        finalMainActivity.findViewById(R.id.mRecyclerView).setVisibility(View.GONE);
        // Takes the keyword, the category filter from Constants.poiSearchFilter() and an empty
        // city, with up to 100 results per page.
        PoiSearch.Query poiSearchQuery = new PoiSearch.Query(inputString, Constants.poiSearchFilter(), "");
        poiSearchQuery.setPageSize(100);

        PoiSearch poiSearch = new PoiSearch(finalMainActivity, poiSearchQuery);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int i) {
                finalMainActivity.findViewById(R.id.progressbar).setVisibility(View.GONE);
                // Result code 1000 counts as success; with no POIs only the empty box appears,
                // because the list was hidden when the search began.
                if (i == 1000) {
                    if (poiResult.getPois().size() == 0) {
                        finalMainActivity.findViewById(R.id.emptybox).setVisibility(View.VISIBLE);
                        return;
                    }
                    mData = new ArrayList<>();
                    for (int u = 0; u < poiResult.getPois().size(); u++) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("title", poiResult.getPois().get(u).getTitle());
                        map.put("address", poiResult.getPois().get(u).getProvinceName() + poiResult.getPois().get(u).getSnippet());
                        // getDistance is an int in metres, so integer division truncates: 1500
                        // gives "1 Km", 800 gives "0 Km".
                        map.put("distance", poiResult.getPois().get(u).getDistance() / 1000 + " Km");
                        map.put("poiId", poiResult.getPois().get(u).getPoiId());
                        map.put("poiLat", poiResult.getPois().get(u).getLatLonPoint().getLatitude() + "");
                        map.put("poiLng", poiResult.getPois().get(u).getLatLonPoint().getLongitude() + "");
                        mData.add(map);
                    }
                    finalAdapterSearchPoiAdapter.setData(mData);
                    finalMainActivity.findViewById(R.id.emptybox).setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    finalMainActivity.findViewById(R.id.wifiError).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) {
            }
        });

        // The bound is a 100000-metre circle around the stored location; it must be set before
        // searchPOIAsyn sends the query.
        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(c1, c2), 100000));
        poiSearch.searchPOIAsyn();
    }

    /**
     * Re-reads the flag and city on each call and does nothing, not even showing the progress bar,
     * when no city is stored.
     */
    private void inputSearch() {
        String isToAnotherCity = finalMainActivity.getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("isToAnotherCity", null);
        String currentCity = finalMainActivity.getSharedPreferences("shareData", Context.MODE_PRIVATE).getString("currentCity", null);
        if (currentCity != null) {
            finalMainActivity.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
            finalMainActivity.findViewById(R.id.wifiError).setVisibility(View.GONE);
            finalMainActivity.findViewById(R.id.emptybox).setVisibility(View.GONE);
            finalMainActivity.findViewById(R.id.mRecyclerView).setVisibility(View.GONE);
            InputtipsQuery inputquery = new InputtipsQuery(inputString, currentCity);
            inputquery.setCityLimit(true);
            // Flag "1" lifts the limit to the stored city, so tips from other cities can appear.
            if(isToAnotherCity != null && isToAnotherCity.equals("1")){
                inputquery.setCityLimit(false);
            }
            Inputtips inputTips = new Inputtips(finalMainActivity, inputquery);
            inputTips.setInputtipsListener((tipList, rCode) -> {
                finalMainActivity.findViewById(R.id.progressbar).setVisibility(View.GONE);
                if (rCode == 1000) {
                    if (tipList.size() == 0) {
                        finalMainActivity.findViewById(R.id.emptybox).setVisibility(View.VISIBLE);
                        return;
                    }
                    // If every tip lacks an id or a point, mData stays empty and an empty list is
                    // shown instead of the empty box.
                    mData = new ArrayList<>();
                    for (int u = 0; u < tipList.size(); u++) {
                        // tips without a POI id or location are skipped
                        if (tipList.get(u).getPoiID() != null && tipList.get(u).getPoint() != null) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("title", tipList.get(u).getName());
                            map.put("address", tipList.get(u).getAddress());
                            map.put("poiId", tipList.get(u).getPoiID() + "");
                            // Tips give no distance, so a placeholder keeps the row's keys the
                            // same as in poiSearch.
                            map.put("distance", " - ");
                            map.put("poiLat", tipList.get(u).getPoint().getLatitude() + "");
                            map.put("poiLng", tipList.get(u).getPoint().getLongitude() + "");

                            mData.add(map);
                        }
                    }
                    finalAdapterSearchPoiAdapter.setData(mData);
                    finalMainActivity.findViewById(R.id.emptybox).setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    finalMainActivity.findViewById(R.id.wifiError).setVisibility(View.VISIBLE);
                }
            });
            inputTips.requestInputtipsAsyn();
        }
    }

    /**
     * A click on the error view always retries the nearby search, even after a failed inputSearch.
     * Clearing sets empty text, which runs afterTextChanged: the clear icon hides and, with a
     * stored location, a new search with an empty keyword starts.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == finalMainActivity.findViewById(R.id.wifiError).getId()) {
            poiSearch();
        }
        if (id == finalMainActivity.findViewById(R.id.textViewClose).getId()) {
            closeKeyBoard();
            finalMainActivity.showFragment(new FinalFragmentIndex(), "fragment_final_index");
        }
        if (id == finalMainActivity.findViewById(R.id.imageViewClear).getId()) {
            ((EditText) finalMainActivity.findViewById(R.id.searchEdit)).setText("");
        }
    }
}
