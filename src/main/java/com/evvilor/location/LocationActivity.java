/*
 * Full-screen place picker opened from Flutter: it shows a map, a list of nearby points of
 * interest and a search box with suggestions, and it sends the confirmed place back through
 * ChoiceLocationPlugin.mResult. The start point comes from a one-shot device location or, when an
 * address extra is given, from a keyword search for that address. A map tap, a location fix or a
 * suggestion tap moves the single marker through changeLocation and runs poiSearch, whose
 * asynchronous results refill list in onPoiSearched. Typing is debounced by a Timer before
 * autoWord requests suggestions, which onGetInputtips shows in a second list.
 */
package com.evvilor.location;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvilor.flutter_ahj_app.R;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

import io.flutter.embedding.android.FlutterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import utils.ToastUtils;

public class LocationActivity extends FlutterActivity implements View.OnClickListener, AMapLocationListener, PoiSearch.OnPoiSearchListener, Inputtips.InputtipsListener {
    private MapView map;
    private AMap aMap;
    private AMapLocationClient mlocationClient;
    private TextView tvOk;
    /**
     * Nearby POIs shown in lv; adapter holds this same list, so it is changed in place and never
     * reassigned.
     */
    private ArrayList<PoiItem> list = new ArrayList<PoiItem>();
    /**
     * Search suggestions shown in lvAuto, shared with adapterAuto in the same way.
     */
    private ArrayList<Tip> listAuto = new ArrayList<Tip>();
    private AMapLocationClientOption mLocationOption = null;
    private ListView lv, lvAuto;
    private AdapterSearch adapter, adapterAuto;
    private EditText etSearch;
    private Marker marker;
    private PoiSearch poiSearch;
    /**
     * Set only for the address search started at launch, so that its first result centers the map;
     * the search callbacks clear it after one use.
     */
    private boolean inputSearch = false;

    private ImageView imgClose;
    private TextView tvCancle;
    private View view;
    private Timer timer;
    private TimerTask task;
    /**
     * Zoom used by changeLocation; a map tap first copies the user's current zoom here, so moving
     * the marker keeps that zoom.
     */
    private float zoom = 15;
    private LinearLayout llResult;
    private String ChannelTag = "com.evvilor.flutter_ahj_app/ChoiceLocationUtils";
    private ImageView imgBack;
    /**
     * Time of the last keystroke that armed the debounce, or 0 when no wait is pending; volatile
     * because the Timer thread also resets it.
     */
    private volatile long curTime = 0;
    private boolean isAuto = true;
    private String companyAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        // Privacy consent is set before initMap creates the location client and search objects.
        // initView must also run before initMap, which reads the address that initView loads from
        // the intent.
        AMapLocationClient.updatePrivacyShow(this, true, true); // 隐私政策合规设置
        AMapLocationClient.updatePrivacyAgree(this, true);
        initView();
        addListener();
        initMap(savedInstanceState);
    }

    /**
     * Cancels any pending wait and schedules one run of autoWord 500 ms later with the trimmed
     * text of the box; the task runs on the Timer's own thread and resets curTime before
     * requesting.
     */
    private void startTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                curTime = 0;
                autoWord(etSearch.getText().toString().trim());
            }
        };
        timer.schedule(task, 500);
    }

    /**
     * Cancels a pending suggestion request, if there is one, and marks that no wait is pending.
     */
    private void stopTimer() {
        curTime = 0;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }


    private void initView() {
        imgBack = findViewById(R.id.imgBack);
        tvOk = findViewById(R.id.tvOk);
        etSearch = findViewById(R.id.etSearch);
        imgClose = findViewById(R.id.imgClose);
        tvCancle = findViewById(R.id.tvCancle);
        view = findViewById(R.id.view);
        tvCancle = findViewById(R.id.tvCancle);
        map = findViewById(R.id.map);
        lv = findViewById(R.id.lv);
        lvAuto = findViewById(R.id.lvAuto);
        llResult = findViewById(R.id.llResult);
        // Address passed on by ChoiceLocationPlugin from the Dart call; an empty or absent value
        // makes initMap start from the device location.
        companyAddress = getIntent().getStringExtra("address");

        adapter = new AdapterSearch(this, list, false);
        lv.setAdapter(adapter);

        adapterAuto = new AdapterSearch(this, listAuto, true);
        lvAuto.setAdapter(adapterAuto);
    }

    private void addListener() {
        imgBack.setOnClickListener(this);
        tvOk.setOnClickListener(this);
        imgClose.setOnClickListener(this);
        tvCancle.setOnClickListener(this);
        // Picking a POI row only moves the highlight and the marker; it starts no new search, so
        // the list stays as it is.
        lv.setOnItemClickListener((parent, view, position, id) -> {
            adapter.setSelectIndex(position);
            LatLng latLngCenter = new LatLng(list.get(position).getLatLonPoint().getLatitude(), list.get(position).getLatLonPoint().getLongitude());
            changeLocation(latLngCenter);
        });

        lvAuto.setOnItemClickListener((parent, view, position, id) -> {
            // A tip without a point (a keyword or category) has no place to move to, so its tap
            // does nothing.
            if (listAuto.get(position).getPoint() == null) {
                return;
            }
            LatLng latLngCenter = new LatLng(listAuto.get(position).getPoint().getLatitude(), listAuto.get(position).getPoint().getLongitude());
            changeLocation(latLngCenter);
            // Empty keywords with a bound make this a search of places within 1000 m of the
            // suggestion; the panels then switch from suggestions back to the POI results.
            poiSearch("", "", new LatLonPoint(latLngCenter.latitude, latLngCenter.longitude));
            tvCancle.setVisibility(View.GONE);
            this.view.setVisibility(View.VISIBLE);
            lvAuto.setVisibility(View.GONE);
            llResult.setVisibility(View.VISIBLE);
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the box cancels any pending suggestion request and hides the clear
                // button.
                if (editable.length() == 0 || TextUtils.isEmpty(editable)) {
                    stopTimer();
                    imgClose.setVisibility(View.GONE);
                } else {
                    imgClose.setVisibility(View.VISIBLE);
                    if (!isAuto) {
                        isAuto = true;
                        stopTimer();
                    } else {
                        // Keys typed at 0, 200 and 400 ms each come within 500 ms of the previous
                        // one, so each restarts the wait and a single request runs at 900 ms. A
                        // keystroke that finds a non-zero curTime 500 ms or more old cancels the
                        // pending wait instead.
                        if (curTime != 0) {
                            if (System.currentTimeMillis() - curTime < 500) {
                                startTimer();
                                curTime = System.currentTimeMillis();
                            } else {
                                stopTimer();
                            }
                        } else {
                            curTime = System.currentTimeMillis();
                            startTimer();
                        }

                    }

                }

            }
        });


    }

    @Override
    public void onClick(View view) {
        if (view.getId() == imgBack.getId()) {
            back();
        }
        // With no POI loaded yet, or none found, there is nothing to confirm and the tap does
        // nothing; getSelectItem indexes the list with the selected row.
        if (view.getId() == tvOk.getId() && !list.isEmpty()) {

            // The selected row is the one last tapped, or the first row after each new search.
            PoiItem poiItem = adapter.getSelectItem();
            Map place = new HashMap();
            place.put("province", poiItem.getProvinceName());
            place.put("city", poiItem.getCityName());
            place.put("ad", poiItem.getAdName());
            place.put("snippet", poiItem.getSnippet());
            place.put("title", poiItem.getTitle());
            place.put("lng", poiItem.getLatLonPoint().getLongitude());
            place.put("lat", poiItem.getLatLonPoint().getLatitude());
            // Answers the pending Dart call with a map of the region names, snippet, title and
            // coordinates (as doubles) of the chosen place; this needs ChoiceLocationPlugin to
            // have stored the Result before this screen opened.
            ChoiceLocationPlugin.mResult.success(place);
            finish();

        }
        if (view.getId() == imgClose.getId()) {
            // Clearing the text fires afterTextChanged with an empty box, which cancels any
            // pending suggestion request.
            etSearch.setText("");
        }

        if (view.getId() == tvCancle.getId()) {
            // Besides clearing the box, this swaps the suggestion panel for the POI results
            // without changing those results.
            etSearch.setText("");
            tvCancle.setVisibility(View.GONE);
            this.view.setVisibility(View.VISIBLE);
            lvAuto.setVisibility(View.GONE);
            llResult.setVisibility(View.VISIBLE);
        }

    }

    private void autoWord(String inputText) {
        //1.构造该类对象
        InputtipsQuery inputQuery = new InputtipsQuery(inputText, null);

        //2.获得Inputtips对象
        Inputtips inputTips = null;
        inputTips = new Inputtips(this, inputQuery);

        //3. //添加监听事件
        inputTips.setInputtipsListener(this);

        //4.请求方法
        inputTips.requestInputtipsAsyn();


    }

    //inputsListent
    @Override
    public void onGetInputtips(List<Tip> tipList, int code) {
        // The result code is not examined: a null tip list leaves the panel empty, and any reply
        // switches the screen to the suggestion panel and hides the POI results.
        listAuto.clear();
        if (tipList != null) {
            listAuto.addAll(tipList);
        }
        adapterAuto.notifyDataSetChanged();

        tvCancle.setVisibility(View.VISIBLE);
        view.setVisibility(View.GONE);
        lvAuto.setVisibility(View.VISIBLE);
        llResult.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        back();
    }

    private void back() {
        finish();
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // A failed search (the SDK delivers a null result) or a null POI list leaves the current
        // results in place. Otherwise the selection returns to the first row.
        if (result != null && result.getPois() != null) {
            list.clear();
            list.addAll(result.getPois());
            adapter.reset();
            // An empty result leaves the list empty, and tvOk then does nothing until a later
            // search finds places.
            if (list.size() > 0) {
                lv.setSelection(0);
                // Map taps and location fixes have already centered the map on their own point, so
                // only the launch address search moves the camera to its first result.
                if (inputSearch) {
                    LatLonPoint latLonPoint = list.get(0).getLatLonPoint();
                    LatLng latLngCenter = new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
                    changeLocation(latLngCenter);
                    inputSearch = false;
                }
            }
        }

    }

    private void initMap(Bundle savedInstanceState) {
        // MapView must receive onCreate with the saved state before getMap is used.
        map.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = map.getMap();
        }
        aMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                zoom = aMap.getCameraPosition().zoom;

                changeLocation(latLng);
                // Each tap replaces the POI list with places within 1000 m of the tapped point.
                poiSearch("", "", new LatLonPoint(latLng.latitude, latLng.longitude));

            }
        });
        if (TextUtils.isEmpty(companyAddress)) {
            try {
                mlocationClient = new AMapLocationClient(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            //初始化定位参数
            mLocationOption = new AMapLocationClientOption();
            // A single fix is requested, and onLocationChanged also stops the client after a
            // successful fix.
            mLocationOption.setOnceLocation(true);
            mlocationClient.setLocationListener(this);
            //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationOption.setInterval(2000);
            //给定位客户端对象设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            //启动定位
            mlocationClient.startLocation();
        } else {
            // With no bound and no city this is a plain keyword search for the address;
            // inputSearch makes its first hit center the map.
            inputSearch = true;
            poiSearch(companyAddress, "", null);
        }


    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A null callback is ignored, and a failed fix only shows a toast, which leaves the map at
        // its initial zoom with no marker and no POI list.
        if (null != aMapLocation) {
            if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                //定位成功回调信息，设置相关消息
                aMapLocation.getLocationType();//获取当前定位结果来源，如网络定位结果，详见定位类型表
                double latitude = aMapLocation.getLatitude();//获取纬度
                double longitude = aMapLocation.getLongitude();//获取经度
                aMapLocation.getAccuracy();//获取精度信息
                aMapLocation.getAddress();//地址，如果option中设置isNeedAddress为false，则没有此结果，网络定位结果中会有地址信息，GPS定位不返回地址信息。
                aMapLocation.getCountry();//国家信息
                aMapLocation.getProvince();//省信息
                aMapLocation.getCity();//城市信息
                aMapLocation.getDistrict();//城区信息
                aMapLocation.getStreet();//街道信息
                aMapLocation.getStreetNum();//街道门牌号信息
                aMapLocation.getCityCode();//城市编码
                aMapLocation.getAdCode();//地区编码
                aMapLocation.getAoiName();//获取当前定位点的AOI信息
                Log.e("location", "纬度 Latitude = " + aMapLocation.getLatitude() + "\n经度 Longitude = " + aMapLocation.getLongitude()
                        + "\n获取精度信息 Accuracy = " + aMapLocation.getAccuracy() + "\n地址 Address = " + aMapLocation.getAddress()
                        + "\n省 Province = " + aMapLocation.getProvince()
                        + "\n城市 City = " + aMapLocation.getCity() + "\n城区 District = " + aMapLocation.getDistrict()
                        + "\n街道 Street = " + aMapLocation.getStreet() + "\n街道门牌号 StreetNum = " + aMapLocation.getStreetNum()
                        + "\n城市编码 CityCode = " + aMapLocation.getCityCode() + "\n地区编码 getAdCode = " + aMapLocation.getAdCode()
                        + "\n获取当前定位点的AOI getAoiName = " + aMapLocation.getAoiName());
                // Stopped after the first good fix, so later updates cannot move the marker again.
                mlocationClient.stopLocation();

                LatLng latLngCenter = new LatLng(latitude, longitude);
                changeLocation(latLngCenter);

                // Nearby search within 1000 m of the fix, limited to the fix's city code.
                poiSearch("", aMapLocation.getCityCode(), new LatLonPoint(latitude, longitude));
            } else {
                //定位失败提示
                ToastUtils.showToast(this, "获取位置信息失败");
            }
        }
    }

    private void changeLocation(LatLng latLngCenter) {
        // Tilt and bearing are reset to 0, and the stored zoom is kept.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLngCenter, zoom, 0, 0));
        aMap.animateCamera(cameraUpdate);
        // The old marker is destroyed first, so at most one marker shows the current point.
        if (marker != null) {
            marker.destroy();
            marker = null;
        }
        marker = aMap.addMarker(new MarkerOptions().position(latLngCenter).title("").snippet(""));
    }

    private void poiSearch(String keywords, String city, LatLonPoint latLng) {
//        填写搜索关键字，第2个参数表示poi搜索类型(传空)，第3个参数表示城市区号/城市编码
        PoiSearch.Query poiQuery = new PoiSearch.Query(keywords, "", city);
        poiQuery.setPageSize(50);//设置每页最多条目
        // If the search object cannot be built, a toast is shown and no search runs, so the
        // current list stays.
        try {
            poiSearch = new PoiSearch(this, poiQuery);
        } catch (AMapException e) {
            e.printStackTrace();
            ToastUtils.showToast(this, "检索位置信息失败");
            return;
        }
        poiSearch.setOnPoiSearchListener(this);

        if (latLng != null) {
            // The radius is 1000 m around the given point.
            poiSearch.setBound(new PoiSearch.SearchBound(latLng, 1000));
        }
        poiSearch.searchPOIAsyn();

    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int rCode) {
        // A single-item result replaces the whole list and gets the same first-result centering as
        // onPoiSearched.
        list.clear();
        list.add(poiItem);
        adapter.reset();
        if (list.size() > 0) {
            lv.setSelection(0);
            if (inputSearch) {
                LatLonPoint latLonPoint = list.get(0).getLatLonPoint();
                LatLng latLngCenter = new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
                changeLocation(latLngCenter);
                inputSearch = false;
            }
        }


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (map != null) {
            map.onDestroy();
        }
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }
        // Cancelling the timer keeps a pending task from calling autoWord after the screen is
        // gone.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (mlocationClient != null) {
            try {
                mlocationClient.onDestroy();
                mlocationClient = null;
                mLocationOption = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MapView needs each activity lifecycle call passed on to it.
        map.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        map.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the map state so that initMap can restore it through map.onCreate.
        map.onSaveInstanceState(outState);
    }

}
