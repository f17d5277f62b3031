/*
 * Shows the signed-in user followed by a name-sorted list of recommended friends, and lets the
 * user add or block each one. Each onResume requests FRND0002. Its reply fills mOriginalData, and
 * search() copies that into mUnOriginalData with the user's own row at index 0; the adapter shares
 * that Vector and draws it. Adding (FRND0003) or blocking (FRND0004) a row first stores its
 * user_id in mDeleteUerId. The FRND0004 reply, or onMyInfoNotify after an add, uses that id to
 * drop the row and redraw. A long click or the title bar's left button switches the adapter into
 * edit mode, where each row's controls change.
 */
package net.welvabex.android.app.recommend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.Vector;

import net.fenvedex.android.net.StandardJSONTransaction;
import net.fenvedex.android.util.JSONUtil;
import net.fenvedex.net.Transaction;
import net.fenvedex.net.TransactionException;
import net.fenvedex.net.client.ProcessorProperty;
import net.welvabex.android.app.Base;
import net.welvabex.android.app.ProfileActivity;
import net.welvabex.android.app.R;
import net.welvabex.android.app.recomment.etc.RecommendActivityAdapter;
import net.welvabex.android.app.widget.ProfilePopupView;
import net.welvabex.android.app.widget.TitleBar;
import net.welvabex.android.info.MyInfo;
import net.welvabex.android.network.SyncFriends;
import net.welvabex.android.util.DataUtil;
import net.welvabex.android.util.SortUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFriendActivity extends Base implements MyInfo.MyInfoListener
{
    private TitleBar mTitleBar;
    private ListView mRecommendListView;
    private RecommendActivityAdapter mAdapter;
    private SyncFriends mSync;

    /**
     * Recommendations as parsed from the server, sorted by name; it never holds the user's own
     * row, so its size is the recommendation count used for dimming and edit checks.
     */
    private Vector<Object> mOriginalData = new Vector<Object>();
    /**
     * What the adapter draws: a copy of mOriginalData with the user's own row inserted at index 0,
     * so list positions index it directly and each recommendation sits one place later than in
     * mOriginalData.
     */
    private Vector<Object> mUnOriginalData = new Vector<Object>();
    /**
     * user_id of the row last sent for add or block; the reply handlers match rows against it, so
     * it must be set before the request goes out.
     */
    private String mDeleteUerId;

    /**
     * False only between a long click that enters edit mode and the next item click, which it
     * tells onItemClick to ignore.
     */
    private boolean mTouchMode;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Shared instance that is handed each recommendation accepted through FRND0003.
        mSync = SyncFriends.getInstance(this);

        // Must come before setUpView, which looks up views in this layout.
        setContentView(R.layout.activity_recommend);

        setUpView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Drops any row chosen before the activity was paused and leaves edit mode before the list
        // is fetched again.
        mDeleteUerId = "";
        mTouchMode = true;
        setEditEnable(false);

        // The list is fetched on every resume, not only on creation; the reply arrives in
        // notifyListenedFRND0002.
        performFRND0002();
    }

    private void setUpView()
    {
        // Registration matters: an add only finishes when onMyInfoNotify runs.
        mMyInfo.setOnMyInfoListener(this);

        mTitleBar = (TitleBar)findViewById(R.id.title_bar);
        mTitleBar.setBackgroundType(TitleBar.TITLE_BAR_BACKGROUND_PATTERN_TYPE);
        // Starts with the edit label; mTitleClickListener switches on this button type to decide
        // whether to enter or leave edit mode.
        mTitleBar.setLeft(TitleBar.TITLE_BAR_BUTTON_EDIT_TYPE, getString(R.string.friend_list_btn_edit), -1);
        mTitleBar.setTitle(getString(R.string.recommendfriend_title), 0xFF000000);
        mTitleBar.setOnTitleClickListener(mTitleClickListener);

        mRecommendListView = (ListView)findViewById(R.id.recommend_listview);
        mAdapter = new RecommendActivityAdapter(this);
        // The adapter reports add, block and delete-control taps back through mDeleteListener.
        mAdapter.setOnDeleteListener(mDeleteListener);
        mRecommendListView.setAdapter(mAdapter);
        mRecommendListView.setOnItemClickListener(onRecommendClickListener);
        mRecommendListView.setOnItemLongClickListener(onRecommendLongClickListener);

        mTouchMode = true;
    }

    /**
     * Order matters: searchData clears mUnOriginalData, so addMyInfo must follow it; refresh
     * redraws; setEditEnable(false) always leaves edit mode after a rebuild.
     */
    private void search()
    {
        searchData();
        addMyInfo();
        refresh();

        setEditEnable(false);
    }

    /**
     * The empty view is chosen before addMyInfo runs. It therefore shows whenever there are no
     * recommendations, even though the list still holds the user's own row.
     */
    private void searchData()
    {
        // Emptied first so the user's row and rows from the previous build do not remain.
        mUnOriginalData.removeAllElements();

        // set
        for(int i = 0 ; i < mOriginalData.size() ; i++)
        {
            mUnOriginalData.add(mOriginalData.elementAt(i));
        }

        // check nolist
        if(mUnOriginalData.size() <= 0)
            ((ScrollView)findViewById(R.id.recommend_list_nolist)).setVisibility(View.VISIBLE);
        else
            ((ScrollView)findViewById(R.id.recommend_list_nolist)).setVisibility(View.GONE);
    }

    /**
     * Builds the signed-in user's row from mMyInfo. Only this row carries ink and cash, which the
     * adapter's first header shows. user_id is not filled in.
     */
    private void addMyInfo()
    {
        DataUtil.FriendData recommendData = new DataUtil.FriendData();

        recommendData.account = mMyInfo.getAccount();
        recommendData.name = mMyInfo.getName();
        recommendData.memo = mMyInfo.getMemo();
        recommendData.equip_item_id = mMyInfo.getEquipItemId();
        recommendData.expression_id = mMyInfo.getExpressionId();
        recommendData.expression_url = mMyInfo.getExpressionUrl();
        recommendData.ink = mMyInfo.getInk();
        recommendData.cash = mMyInfo.getCash();

        // Index 0 is the position the adapter and the click handlers treat as the user's own row.
        mUnOriginalData.add(0, recommendData);
    }

    private void refresh()
    {
        // Passes the same Vector rather than a copy, so later changes to mUnOriginalData show
        // after the next notify.
        mAdapter.setList(mUnOriginalData);
        mAdapter.notifyDataSetChanged();
    }

    private void setEditEnable(boolean enable)
    {
        if(enable)
        {
            mTitleBar.setLeft(TitleBar.TITLE_BAR_BUTTON_COMPLETE_TYPE, getString(R.string.friend_list_btn_completion), -1);
            mAdapter.setEditEnable(true);
        }
        else
        {
            mTitleBar.setLeft(TitleBar.TITLE_BAR_BUTTON_EDIT_TYPE, getString(R.string.friend_list_btn_edit), -1);
            mAdapter.setEditEnable(false);
        }

        // Dims the left button when there are no recommendations. The user's own row is not
        // counted, so a list showing one row is still dimmed.
        if(mOriginalData.size() == 0)
            mTitleBar.setLeftDim(true);
        else
            mTitleBar.setLeftDim(false);
    }

    @Override
    protected void notifyListenedTransaction(ProcessorProperty property, Transaction transaction)
    {
        super.notifyListenedTransaction(property, transaction);

        // Independent ifs: a reply is routed by its CODE, and a code other than these three is
        // ignored here after super has seen it.
        if(transaction instanceof StandardJSONTransaction)
        {
            StandardJSONTransaction tr = (StandardJSONTransaction)transaction;

            if(tr.CODE.equals("FRND0002"))
            {
                notifyListenedFRND0002(tr);
            }
            if(tr.CODE.equals("FRND0003"))
            {
                notifyListenedFRND0003(tr);
            }
            if(tr.CODE.equals("FRND0004"))
            {
                notifyListenedFRND0004(tr);
            }
        }
    }

    // FRND0002
    private void performFRND0002()
    {
        // Closed in notifyListenedFRND0002.
        showProgressDialog("");

        StandardJSONTransaction tr = new StandardJSONTransaction("FRND0002");
        performBLNoSecure(tr);
    }

    private void notifyListenedFRND0002(StandardJSONTransaction tr)
    {
        hideProgressDialog();

        // Cleared before parsing. A reply without friend_list yields an empty list, and a
        // JSONException keeps only the rows parsed before it.
        mOriginalData.removeAllElements();

        try
        {
            JSONArray list = tr.getArray("friend_list");

            // A missing array still runs search() so the empty view and the user's row are shown.
            if(list == null)
            {
                SortUtil.sortFriendsByName(mOriginalData, "name");
                search();
                return;
            }

            int count = list.length();
            for(int i = 0 ; i < count ; i++)
            {
                JSONObject object = list.getJSONObject(i);
                DataUtil.FriendData recommendData = new DataUtil.FriendData();

                recommendData.phone_keyword = JSONUtil.getSafeString(object, "phone_keyword");
                recommendData.user_id = JSONUtil.getSafeString(object, "user_id");
                recommendData.account = JSONUtil.getSafeString(object, "account");
                recommendData.name = JSONUtil.getSafeString(object, "name");
                recommendData.memo = JSONUtil.getSafeString(object, "memo");
                recommendData.equip_item_id = JSONUtil.getSafeString(object, "equip_item_id");
                recommendData.expression_id = JSONUtil.getSafeString(object, "expression_id");
                recommendData.expression_url = JSONUtil.getSafeString(object, "expression_url");

                mOriginalData.addElement(recommendData);
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        // Sorted by the name field before search() copies it, so rows below the user's own row
        // appear in name order.
        SortUtil.sortFriendsByName(mOriginalData, "name");
        search();
    }

    // FRND0003
    private void performFRND0003(String friend_user_id)
    {
        // Not closed in notifyListenedFRND0003; it stays up through the my-info refresh and is
        // closed by onMyInfoNotify or onMyInfoError.
        showProgressDialog("");

        StandardJSONTransaction tr = new StandardJSONTransaction("FRND0003");
        tr.put("friend_user_id", friend_user_id);
        tr.put("type", "RECOMMEND");

        performBLNoSecure(tr);
    }

    private void notifyListenedFRND0003(StandardJSONTransaction tr)
    {
        // refresh my info; the added friend is moved out of the list in onMyInfoNotify
        mMyInfo.request();
    }

    // FRND0004
    private void performFRND0004(String friend_user_id)
    {
        // Closed in notifyListenedFRND0004 whether or not a matching row is found.
        showProgressDialog("");

        StandardJSONTransaction tr = new StandardJSONTransaction("FRND0004");
        tr.put("friend_user_id", friend_user_id);

        performBLNoSecure(tr);
    }

    private void notifyListenedFRND0004(StandardJSONTransaction tr)
    {
        hideProgressDialog();

        // remove
        int count = mOriginalData.size();
        // Finds the blocked row by mDeleteUerId. The break after remove is required: count was
        // read before the loop, so going on would read past the shrunken Vector.
        for(int i = 0 ; i < count ; i++)
        {
            DataUtil.FriendData object = (DataUtil.FriendData)mOriginalData.get(i);
            String user_id = object.user_id;

            if(user_id.equals(mDeleteUerId))
            {
                mOriginalData.remove(i);
                // search() also leaves edit mode, which already resets the adapter's delete
                // position before the explicit reset below.
                search();
                mAdapter.setDeletePosition(-1);
                break;
            }
        }
    }

    @Override
    public void onMyInfoError(ProcessorProperty property, TransactionException e)
    {
        // If the my-info refresh after an add fails, only the dialog is closed; the row stays in
        // the list.
        hideProgressDialog();
    }

    @Override
    public void onMyInfoNotify(StandardJSONTransaction tr)
    {
        hideProgressDialog();

        // remove
        int count = mOriginalData.size();
        // Same lookup as for a block, but the accepted friend is also passed to mSync before it
        // leaves the recommendations. This runs on every my-info result, not only after an add,
        // and acts only when a row's user_id equals mDeleteUerId.
        for(int i = 0 ; i < count ; i++)
        {
            DataUtil.FriendData object = (DataUtil.FriendData)mOriginalData.get(i);
            String user_id = object.user_id;

            if(user_id.equals(mDeleteUerId))
            {
                mSync.insert(object);
                mOriginalData.remove(i);
                search();
                mAdapter.setDeletePosition(-1);
                break;
            }
        }
    }

    private TitleBar.OnTitleBarClickListener mTitleClickListener = new TitleBar.OnTitleBarClickListener()
    {
        @Override
        public void onTitleClick(View view, int leftOrRight, int type)
        {
            // Left button only. TITLE_BAR_BUTTON_EDIT_TYPE is the label set when not editing, so it
            // enters edit mode. Any other type, such as the TITLE_BAR_BUTTON_COMPLETE_TYPE shown
            // while editing, leaves it. Edit mode cannot be entered while there are no
            // recommendations.
            if(leftOrRight == TitleBar.TITLE_BAR_LEFT)
            {
                if(mOriginalData.size() == 0)
                {
                    setEditEnable(false);
                    return;
                }

                switch(type)
                {
                    case TitleBar.TITLE_BAR_BUTTON_EDIT_TYPE:
                    {
                        setEditEnable(true);
                    }
                    break;

                    default:
                    {
                        setEditEnable(false);
                    }
                    break;
                }
            }
        }
    };

    // item click
    private AdapterView.OnItemClickListener onRecommendClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            boolean isEnable = mAdapter.getEditEnable();

            if(isEnable)
            {
                // The click that follows an unconsumed long click lands here with mTouchMode
                // false; it is swallowed so the block button opened by the long click stays open.
                if(!mTouchMode)
                {
                    mTouchMode = true;
                    return;
                }

                // Any other tap on a row in edit mode closes the open block button.
                mAdapter.setDeletePosition(-1);
            }
            else
            {
                Intent intent = new Intent(RecommendFriendActivity.this, ProfileActivity.class);

                // Only the user's own row opens a profile; tapping a recommendation outside edit
                // mode does nothing.
                if(position == 0)
                {
                    // myinfo
                    intent.putExtra("type", ProfilePopupView.TYPE_MY_PROFILE);
                    startActivity(intent);
                }
            }

            mTouchMode = true;
        }
    };

    // item long click
    private AdapterView.OnItemLongClickListener onRecommendLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            boolean isEnable = mAdapter.getEditEnable();
            // Outside edit mode, a long click enters it and opens the block button on that row. On
            // row 0 the adapter ignores the position, so only edit mode turns on.
            if(!isEnable)
            {
                // Set so that onItemClick ignores the item click that follows this long click.
                mTouchMode = false;

                setEditEnable(true);
                mAdapter.setDeletePosition(position);
            }

            // Returns false, leaving the event unconsumed; mTouchMode handles the click that
            // follows.
            return false;
        }
    };

    // delete
    private RecommendActivityAdapter.OnDeleteListener mDeleteListener = new RecommendActivityAdapter.OnDeleteListener()
    {
        @Override
        public void onDelete(int position)
        {
            // position is a list position, so it indexes mUnOriginalData directly, user's row
            // included. The id is kept so notifyListenedFRND0004 can find the row.
            mDeleteUerId = ((DataUtil.FriendData)mUnOriginalData.get(position)).user_id;
            // block
            performFRND0004(mDeleteUerId);
        }

        @Override
        public void onAdd(int position)
        {
            // Same id bookkeeping as onDelete; the row leaves the list only after the my-info
            // refresh that FRND0003's reply starts.
            mDeleteUerId = ((DataUtil.FriendData)mUnOriginalData.get(position)).user_id;
            // add
            performFRND0003(mDeleteUerId);
        }

        @Override
        public void onVisibleDelete(int position)
        {
            // Toggles the block button and is ignored outside edit mode. For example, with the
            // button open on row 2, tapping row 2's delete control gives -1 and tapping row 3's
            // moves it to 3.
            boolean isEnable = mAdapter.getEditEnable();
            if(isEnable)
            {
                int delete = mAdapter.getDeletePosition();

                if(delete == position)
                    mAdapter.setDeletePosition(-1);
                else
                    mAdapter.setDeletePosition(position);
            }
        }
    };
}
