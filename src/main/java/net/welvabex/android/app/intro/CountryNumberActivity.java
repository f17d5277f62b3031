/*
 * Shows a pickable list of countries with their calling codes and hands the chosen one back to the
 * caller. onCreate fills mCountryList before the layout is set, so the adapter built in setUpView
 * reads a finished list: the major countries first, in the order CountryNumber returns them, then
 * the full country list sorted by its localized name. The adapter draws a "major" header over the
 * first row and letter headers where the initial sound of the sorted names changes, using
 * mMajorCount as the boundary between the two parts. A tap copies the row's map into the launching
 * intent and finishes with RESULT_OK.
 */
package net.welvabex.android.app.intro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import net.welvabex.android.app.R;
import net.welvabex.android.app.widget.ListHeader;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.data.CountryNumber;
import net.welvabex.android.util.SortUtil;
import net.welvabex.android.util.SoundSearcher;

public class CountryNumberActivity extends Activity {
    
    /**
     * Each row is a HashMap<String,String> keyed "name", "code" and "full_name"; the first
     * mMajorCount rows are the major countries and the rest is the sorted list.
     */
    private Vector<Object> mCountryList;
    @SuppressWarnings("unused")
    private int mCheckPosition = -1;
    /**
     * Number of major-country rows at the head of mCountryList; getView uses it to separate the
     * "major" block from the alphabetical groups.
     */
    private int mMajorCount;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setUpView, because the adapter reads mCountryList directly and nothing
        // notifies it of later changes.
        setCountryData();
        setContentView(R.layout.activity_country_number);
        setUpView();
    }
    
    public void setUpView() {
        
        TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
        titlebar.setLeft(TitleBar.TITLE_BAR_BUTTON_BACK_TYPE, getString(R.string.common_button_back), -1);
        titlebar.setTitle(getString(R.string.step01_select_country), -1);
        titlebar.setOnTitleClickListener(mTitleClickListener);
        
        ListView listView = (ListView) findViewById(R.id.country_number_list);
        CountryNumberAdapter adapter = new CountryNumberAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(mItemClickListener);
    }

    /**
     * Only the left back button is handled; it closes without calling setResult, so the caller
     * receives RESULT_CANCELED.
     */
    private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener() {

        @Override
        public void onTitleClick(View titlebar, int leftOrRight, int boutton) {
            switch (leftOrRight) {
            case TitleBar.TITLE_BAR_LEFT:
                finish();
                break;
            }
        }
    };
    
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {    
            
            // Reuses the intent that started this activity as the result and adds the row's
            // "name", "code" and "full_name". FindAccountActivity reads "full_name" as the button
            // text and "code" as the calling number. The list position indexes mCountryList
            // directly, matching getItem and getItemId.
            Intent intent = getIntent();
            @SuppressWarnings("unchecked")
            HashMap<String, String> data = (HashMap<String, String>) mCountryList.get(position);
            intent.putExtra("name", data.get("name"));
            intent.putExtra("code", data.get("code"));
            intent.putExtra("full_name", data.get("full_name"));
            setResult(RESULT_OK, intent);
            finish();
        }
        
    };
    
    private void setCountryData() {
        mCountryList = new Vector<Object>(CountryNumber.getCountryNumberList(this));
        //言語 リソースでのカントリ名に変更して保存　してからソート
        int count = mCountryList.size();
        for(int i = 0; i < count; i ++) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> data = (HashMap<String, String>) mCountryList.get(i);
            
            // The "name" value serves as the region part of a Locale paired with the device
            // language, so getDisplayCountry gives the country name in that language. For example,
            // language "en" with region "DE" gives "Germany". The result is stored as "full_name"
            // in the same map, which the sort and the headers read.
            Locale locale = new Locale(getResources().getConfiguration().locale.getLanguage(), data.get("name"));
            
            data.put("full_name", locale.getDisplayCountry());
            mCountryList.set(i, data);
        }
        // The sort runs before the major rows are inserted, so only the full list is ordered by
        // "full_name"; the major block keeps its source order.
        SortUtil.sort(mCountryList, "full_name");
        
        //MAGOR LISTを追加
        Vector<Object> magor = CountryNumber.getMajorCountryNumberList(this);
        // Each major entry is localized the same way and inserted at index i, which keeps the
        // majors in source order ahead of the sorted list. With 3 majors, the sorted list starts
        // at position 3.
        count = magor.size();
        mMajorCount = count;
        for(int i = 0; i < count; i ++) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> data = (HashMap<String, String>) magor.get(i);
            
            Locale locale = new Locale(getResources().getConfiguration().locale.getLanguage(), data.get("name"));
            
            data.put("full_name", locale.getDisplayCountry());
            magor.set(i, data);
            mCountryList.add(i, data);
        }
    }
    
    private class CountryNumberAdapter extends BaseAdapter{
        
        @Override
        public int getCount() {
            return mCountryList.size();
        }

        @Override
        public Object getItem(int position) {
            return mCountryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions; the click listener also indexes mCountryList by position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            Object object = mCountryList.get(position);
            View view = convertView;
            if(view == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.cell_country_code_list, null);
            }
            
            // Views are recycled through convertView, so every branch below sets the header
            // visibility explicitly; otherwise a header shown for one row would remain on a reused
            // row. Position 0 gets the major title and later major rows get none. In the sorted
            // part, a header appears on its first row (position == mMajorCount) and wherever the
            // initial sound differs from the previous row.
            ListHeader header = (ListHeader) view.findViewById(R.id.cell_country_code_header);
            
            // 各グループ第一アイテムのとき、ヘッドを付ける
            if (position == 0) {
                header.setVisibility(View.VISIBLE);
                setMagorHeader(header);
            } else if(position < mMajorCount) {
                header.setVisibility(View.GONE);
            } else {

                boolean newGroup = position == mMajorCount || isNewGroupTitle(position);
                if(newGroup) {
                    header.setVisibility(View.VISIBLE);
                    setHeader(header, object);
                }else {
                    header.setVisibility(View.GONE);
                }
            }
            
            
            
            setBody(view, object);
            
            return view;
        }
        
        private void setMagorHeader(View header){
            
            ListHeader head = (ListHeader) header;
            head.setTitle(getString(R.string.country_number_magor));
            head.setInk("");
            head.setCash("");
        }
        
        /**
         * The title is the SoundSearcher initial sound of the row's "full_name", the same key
         * isNewGroupTitle compares, so each title names the group that starts at that row.
         */
        private void setHeader(View view, Object data) {
            ListHeader header = (ListHeader) view;
            @SuppressWarnings("unchecked")
            String first = SoundSearcher.getInitialSound(((HashMap<String, String>) data).get("full_name").toString());
            header.setTitle(first); // 各アイテムの最初の文字は何
            header.setInk("");
            header.setCash("");

        }
        
        private void setBody(View view, Object data) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> map = (HashMap<String, String>) data;

            String name = map.get("full_name");
            String code = map.get("code");
            
            TextView nameView = (TextView)view.findViewById(R.id.cel_country_name_text);
            TextView codeView = (TextView)view.findViewById(R.id.cel_country_code_text);
            
            nameView.setText(name);
            codeView.setText(code);
        }
        
        /**
         * Compares the initial sound of this row's upper-cased "full_name" with the previous
         * row's. getView only calls this for positions above mMajorCount, because the == test
         * short-circuits first, so position-1 is always a valid index.
         */
        private boolean isNewGroupTitle(int position) {
            @SuppressWarnings("unchecked")
            HashMap<String, String> currentData = (HashMap<String, String>) mCountryList.get(position);
            
            @SuppressWarnings("unchecked")
            HashMap<String, String> preData = (HashMap<String, String>) mCountryList.get(position-1);
            
            String current = SoundSearcher.getInitialSound(currentData.get("full_name").toUpperCase());
            String befor = SoundSearcher.getInitialSound(preData.get("full_name").toUpperCase());
            
            return !current.equals(befor);
        }
        
        
    }
    
}
