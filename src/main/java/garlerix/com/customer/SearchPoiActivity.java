/*
 * Lets the user pick a place and return it to the caller. On open it runs an AMap nearby search
 * within 100 km of the stored position. As the user types, it runs an input-tips query limited to
 * the current city, unless "isToAnotherCity" is "1". Both paths turn the results into string maps
 * (title, address, distance, poiId, poiLat, poiLng) and hand them to SearchPoiAdapter. Choosing a
 * row with coordinates sends poiLat, poiLng and title back through setResult and closes the
 * screen. The progress bar, retry view, empty box and list share one area, and each search shows
 * only the view that fits its state.
 */
package garlerix.com.customer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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

import garlerix.com.customer.tomtool.TomSetScreen;

public class SearchPoiActivity extends AppCompatActivity implements View.OnClickListener {

    private Activity mActivity;
    private String TAG = "SearchPoiActivity";
    private RecyclerView mRecyclerView;
    /**
     * Stays null until the first edit; the retry click uses that to choose between the nearby
     * search and the keyword search.
     */
    private String inputString;
    /**
     * Replaced with a new list on every successful result, never appended to.
     */
    private List<HashMap<String,String>> mData;
    /**
     * Read as strings from "currentLatReal" and "currentLonReal"; if either is null, typing
     * triggers no search and the nearby search stops when it fails to parse them.
     */
    private String currentLat,currentLon;
    private String searchPoiFrom;
    private SearchPoiAdapter searchPoiAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_poi);
        mActivity = this;
        new TomSetScreen().setTransparent(mActivity,false,true);
        initView();
    }

    private void initView(){
        EditText searchEdit = (EditText)findViewById(R.id.searchEdit);
        searchEdit.setFocusable(true);
        currentLat = getSharedPreferences("shareData",MODE_PRIVATE).getString("currentLatReal",null);
        currentLon = getSharedPreferences("shareData",MODE_PRIVATE).getString("currentLonReal",null);

        poiSearch();

        findViewById(R.id.wifiError).setOnClickListener(this);
        findViewById(R.id.textViewClose).setOnClickListener(this);
        findViewById(R.id.imageViewClear).setOnClickListener(this);

        searchPoiAdapter = new SearchPoiAdapter(mActivity);
        // A row without poiLat or poiLng is ignored and the screen stays open; otherwise the
        // coordinates travel as the strings stored in the row map.
        searchPoiAdapter.setChooseInterFace(extraData -> {
            if(searchPoiFrom==null || searchPoiFrom.equals("0") ){
                if(extraData.get("poiLat")==null || extraData.get("poiLng")==null){return;}
                String poiLat = extraData.get("poiLat");
                String poiLng = extraData.get("poiLng");
                if(poiLat==null || poiLng==null){return;}
                Intent returnIntent = new Intent();
                returnIntent.putExtra("poiLat",poiLat);
                returnIntent.putExtra("poiLng",poiLng);
                returnIntent.putExtra("title",extraData.get("title"));
                // Result code 0 is the value of Activity.RESULT_CANCELED, so a caller has to read
                // the returned extras rather than rely on the code.
                setResult(0,returnIntent);
                finish();
            }else{
                if(extraData.get("poiLat")==null || extraData.get("poiLng")==null){return;}
                String poiLat = extraData.get("poiLat");
                String poiLng = extraData.get("poiLng");
                if(poiLat==null || poiLng==null){return;}
                Intent returnIntent = new Intent();
                returnIntent.putExtra("poiLat",poiLat);
                returnIntent.putExtra("poiLng",poiLng);
                returnIntent.putExtra("title",extraData.get("title"));
                setResult(0,returnIntent);
                finish();
            }
        });

        mRecyclerView = findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mRecyclerView.setAdapter(searchPoiAdapter);


        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon is visible only while the field holds text.
                if(s.toString().equals("")){findViewById(R.id.imageViewClear).setVisibility(View.GONE);}
                else{findViewById(R.id.imageViewClear).setVisibility(View.VISIBLE);}

                inputString = s.toString();
                // Without a stored position the text is still recorded, so a later retry can use
                // it, but no search starts.
                if(currentLat==null || currentLon==null){
                    return;
                }
                inputSearch();
            }
        });
    }

    private void inputSearch(){
        // Only "1" removes the city limit; a missing "currentCity" returns before any view
        // changes.
        String isToAnotherCity = getSharedPreferences("shareData",MODE_PRIVATE).getString("isToAnotherCity",null);
        String currentCity = getSharedPreferences("shareData",MODE_PRIVATE).getString("currentCity",null);
        if(currentCity==null){return ; }

        // While the query runs, only the progress bar is visible.
        findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        findViewById(R.id.wifiError).setVisibility(View.GONE);
        findViewById(R.id.emptybox).setVisibility(View.GONE);
        findViewById(R.id.mRecyclerView).setVisibility(View.GONE);

        InputtipsQuery inputquery = new InputtipsQuery(inputString,currentCity);
        inputquery.setCityLimit(true);
        if(isToAnotherCity!=null && isToAnotherCity.equals("1")){
            inputquery.setCityLimit(false);
        }

        Inputtips inputTips = new Inputtips(mActivity, inputquery);
        inputTips.setInputtipsListener((tipList, rCode) -> {
            findViewById(R.id.progressbar).setVisibility(View.GONE);
            // Any code other than 1000 shows the retry view, and the list stays hidden.
            if (rCode != 1000) {
                findViewById(R.id.wifiError).setVisibility(View.VISIBLE);
                return;
            }
            if(tipList.size()==0){
                findViewById(R.id.emptybox).setVisibility(View.VISIBLE);
                return;
            }
            mData = new ArrayList<>();
            for(int i=0;i<tipList.size();i++){
                // Tips without a POI id or a point are skipped; if every tip is skipped, an empty
                // list is shown instead of the empty box.
                if(tipList.get(i).getPoiID()==null || tipList.get(i).getPoint()==null){
                    continue;
                }
                HashMap<String,String> thisMap = new HashMap<>();
                thisMap.put("title", tipList.get(i).getName());
                thisMap.put("address", tipList.get(i).getAddress());
                thisMap.put("poiId", ""+tipList.get(i).getPoiID());
                // Input tips carry no distance, so a dash placeholder fills that column.
                thisMap.put("distance", " - ");
                // Coordinates become strings by concatenation, for example 31.23 becomes "31.23".
                thisMap.put("poiLat",""+tipList.get(i).getPoint().getLatitude());
                thisMap.put("poiLng",""+tipList.get(i).getPoint().getLongitude());
                mData.add(thisMap);
            }
            searchPoiAdapter.setData(mData);
            findViewById(R.id.emptybox).setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        });
        inputTips.requestInputtipsAsyn();
    }

    private void poiSearch(){
        double currentLatDouble;
        double currentLonDouble;
        try{
            // A null or non-numeric stored value throws here; the catch returns before any view
            // changes, so nothing is shown.
            currentLatDouble = Double.valueOf(currentLat);
            currentLonDouble = Double.valueOf(currentLon);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        findViewById(R.id.wifiError).setVisibility(View.GONE);
        findViewById(R.id.emptybox).setVisibility(View.GONE);
        findViewById(R.id.mRecyclerView).setVisibility(View.GONE);
        // The keyword is inputString, which is still null on the call from initView, and the
        // category filter comes from Constants.poiSearchFilter.
        PoiSearch.Query query = new PoiSearch.Query(inputString, Constants.poiSearchFilter(),"");
        // Asks for up to 100 results in one page.
        query.setPageSize(100);

        PoiSearch poiSearch = new PoiSearch(mActivity, query);
        poiSearch.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
            @Override
            public void onPoiSearched(PoiResult poiResult, int rCode) {

                findViewById(R.id.progressbar).setVisibility(View.GONE);
                if(rCode!=1000){
                    findViewById(R.id.wifiError).setVisibility(View.VISIBLE);
                    return;
                }
                if(poiResult.getPois().size()==0){
                    findViewById(R.id.emptybox).setVisibility(View.VISIBLE);
                    return;
                }
                mData = new ArrayList<>();
                for(int i=0;i<poiResult.getPois().size();i++){
                    HashMap<String,String> thisMap = new HashMap<>();
                    thisMap.put("title",poiResult.getPois().get(i).getTitle());
                    // The province name and the snippet are joined with no separator.
                    thisMap.put("address",poiResult.getPois().get(i).getProvinceName()+poiResult.getPois().get(i).getSnippet());
                    // The reported distance is divided by 1000 before " Km" is appended.
                    thisMap.put("distance",poiResult.getPois().get(i).getDistance()/1000+" Km");
                    thisMap.put("poiId",poiResult.getPois().get(i).getPoiId());
                    thisMap.put("poiLat",""+poiResult.getPois().get(i).getLatLonPoint().getLatitude());
                    thisMap.put("poiLng",""+poiResult.getPois().get(i).getLatLonPoint().getLongitude());
                    mData.add(thisMap);
                }
                searchPoiAdapter.setData(mData);
                findViewById(R.id.emptybox).setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPoiItemSearched(PoiItem poiItem, int i) { }
        });
        // Limits results to a 100000 m circle around the stored position; it is set before
        // searchPOIAsyn so the request uses it.
        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(currentLatDouble,currentLonDouble),100000));
        poiSearch.searchPOIAsyn();
    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();
        // Retry runs the nearby search again until a keyword has been typed, then the keyword
        // search.
        if(vid==findViewById(R.id.wifiError).getId()){
            if(inputString==null){
                poiSearch();
            }else{
                inputSearch();
            }
        }
        if(vid==findViewById(R.id.textViewClose).getId()){
            finish();
        }
        if(vid==findViewById(R.id.imageViewClear).getId()){
            ((EditText)findViewById(R.id.searchEdit)).setText("");
        }
    }

}
