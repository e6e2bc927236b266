/*
 * Shows the saved VMS servers as a reorderable list backed by a database cursor, and opens the
 * editor or the camera screen for a row. A RecyclerView adapter wraps a CursorAdapter: rows are
 * inflated and bound through it, and each bind starts a background probe that sets the row's
 * status light. Each row view's tag packs the database row id and the list position, and the
 * button handlers decode it. The editor and camera screens are started through result launchers
 * whose callbacks write to the database, refetch the cursor and notify the adapter. Drag and drop
 * goes through an ItemTouchHelper, and the adapter moves rows only while reorder mode is on.
 */
package com.velrotec.androidvms.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrotec.androidvms.R;
import com.velrotec.androidvms.lib.CFSocket;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("NotifyDataSetChanged")
public class CamMenuActivity extends AppCompatActivity implements ItemStartDragListener {
    /**
     * Keeps the row view so the drag callbacks can change its background.
     */
    public static class RecyclerViewHolder extends RecyclerView.ViewHolder
    {
        View rowView;
        public RecyclerViewHolder(View viewItem)
        {
            super(viewItem);
            this.rowView = viewItem;
        }
    }

    /**
     * Uses the CursorAdapter only for its cursor and its newView/bindView code, while RecyclerView
     * does the recycling, so every data change must both swap the cursor and send a RecyclerView
     * notification.
     */
    public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewHolder> implements ItemMoveCallback.ItemTouchHelperContract
    {
        Context mContext;
        CursorAdapter mCursorAdapter;
        public RecyclerViewAdapter(Context context, Cursor cursor)
        {
            mContext = context;
            mCursorAdapter = new CursorAdapter(context, cursor, 0) {
                @Override
                public View newView(Context context, Cursor cursor, ViewGroup parent) {
                    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                    View view = inflater.inflate(R.layout.recycler_vms_item, parent, false);
                    return view;
                }

                @Override
                public void bindView(View view, Context context, Cursor cursor) {
                    // Columns are looked up by name on every bind; if title, address, port or _id
                    // is missing, the row keeps whatever it showed from its last bind.
                    int idxTitle = cursor.getColumnIndex("title");
                    int idxAddress = cursor.getColumnIndex("address");
                    int idxPort = cursor.getColumnIndex("port");
                    int idxUserID = cursor.getColumnIndex("user_id");
                    int idx_id = cursor.getColumnIndex("_id");
                    if(idxTitle < 0 || idxAddress < 0 || idxPort < 0 || idx_id < 0) {
                        return;
                    }
                    String title = cursor.getString(idxTitle);
                    ((TextView) view.findViewById(R.id.vmsTitle)).setText(title);

                    TextView txtInfoA = view.findViewById(R.id.vmsInfoA);
                    TextView txtInfoB = view.findViewById(R.id.vmsInfoB);
                    int port = cursor.getInt(idxPort);
                    String address = cursor.getString(idxAddress);
                    String strPortInfo = address + ":" + port;
                    String strIDInfo = cursor.getString(idxUserID);
                    txtInfoA.setText(strPortInfo);
                    txtInfoB.setText(strIDInfo);

                    int row_id = cursor.getInt(idx_id);
                    int position = cursor.getPosition();
                    // Packs the database id and the position into one int, for example row id 7 at
                    // position 3 gives 70003, and the handlers recover 7 by dividing by 10000 and
                    // 3 by taking the remainder; this works only while the position stays below
                    // 10000.
                    int tag = row_id * 10000 + position;
                    view.setTag(tag);

                    Button btnCamFront = view.findViewById(R.id.itemButtonFrontCam);
                    Button btnCamRear = view.findViewById(R.id.itemButtonRearCam);
                    ImageButton btnSetting = view.findViewById(R.id.itemButtonEdit);
                    // The edit button doubles as the drag handle, so its icon follows the current
                    // mode.
                    if(mIsReorderMode) {
                        btnSetting.setImageResource(R.drawable.baseline_drag_indicator_24);
                    }
                    else {
                        btnSetting.setImageResource(R.drawable.baseline_edit_24);
                    }
                    btnCamFront.setOnClickListener(v->{
                            // The tag is read at click time, not at bind time, so it picks up the
                            // tags swapped during a drag.
                            int rowId = ((Integer)view.getTag())/10000;
                            openCam(rowId, true);
                    });
                    btnCamRear.setOnClickListener(v->{
                            int rowId = ((Integer)view.getTag()) / 10000;
                            openCam(rowId, false);
                    });
                    btnSetting.setOnClickListener(v->{
                            // In reorder mode a press on this button starts a drag through the
                            // touch listener set in onCreateViewHolder, so the click itself does
                            // nothing.
                            if(mIsReorderMode) {
                                return;
                            }
                            int tagVal = (Integer)view.getTag();
                            int rowId = tagVal / 10000;
                            int position2 = tagVal % 10000;
                            openEdit(rowId, position2);
                    });
                    // Runs on every bind, so each rebind (refresh, resume, mode toggle, edit)
                    // probes the server again.
                    checkServerStatus(view, address, port);
                }

                private void checkServerStatus(View view, final String address, final int port) {
                    final String strIp = address + ":" + port;
                    int sameServerCount = 0;
                    // Counts binds per address:port since the map was last reset; the first row
                    // for a server gets 0, the second 1, and so on.
                    if (m_mapDelayServerCheck.containsKey(strIp)) {
                        sameServerCount = m_mapDelayServerCheck.get(strIp) + 1;
                    }
                    m_mapDelayServerCheck.put(strIp, sameServerCount);

                    // stagger status checks that go to the same server
                    final int finalSameServerCount = sameServerCount;
                    final ImageView statusIndicator = view.findViewById(R.id.statusIndicator);
                    // A row recycled for another server while this probe ran keeps that server's light.
                    final TextView txtInfoA = view.findViewById(R.id.vmsInfoA);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CFSocket socket = null;
                            try {
                                // The count turns into a delay: three rows for the same address
                                // and port sleep 0, 100 and 200 ms, so their probes do not reach
                                // the server at the same moment.
                                Thread.sleep(finalSameServerCount * 100);
                                socket = new CFSocket(address, port);
                                // Sends a server-info command followed by a server-state request,
                                // then reads four one-byte replies, of which only the first
                                // decides the light.
                                socket.write(new RemoteCommCommand(RemoteCommCommand.kTYPE_SERVER_INFO, (byte) 0));
                                socket.write(new RemoteCommServerInfoServerState());

                                RemoteCommUInt8 replyByte = new RemoteCommUInt8((short) 0);
                                socket.read(replyByte);
                                boolean isOn = replyByte.getValue() == 1;

                                socket.read(replyByte);
                                socket.read(replyByte);
                                socket.read(replyByte);

                                // The result comes back on a worker thread, so the image change is
                                // posted to the view's UI thread.
                                statusIndicator.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (strIp.contentEquals(txtInfoA.getText()))
                                            statusIndicator.setImageResource(isOn ? R.drawable.indicator_on : R.drawable.indicator_fail);
                                    }
                                });

                                socket.close();
                            } catch (Exception e) {
                                // Any failure, from connecting through reading, closes the socket
                                // if it was opened and shows the fail light.
                                try {
                                    if (socket != null) socket.close();
                                } catch (IOException ignored) {
                                }
                                statusIndicator.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (strIp.contentEquals(txtInfoA.getText()))
                                            statusIndicator.setImageResource(R.drawable.indicator_fail);
                                    }
                                });
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            };
        }

        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view =  mCursorAdapter.newView(mContext, mCursorAdapter.getCursor(), parent);
            RecyclerViewHolder viewHolder = new RecyclerViewHolder(view);

            ImageButton btnSetting = view.findViewById(R.id.itemButtonEdit);
            // Set once per holder rather than per bind. It returns false so the event still
            // reaches the click listener, which ignores clicks in reorder mode.
            btnSetting.setOnTouchListener((v, event)->{
                if (mIsReorderMode && event.getAction() == MotionEvent.ACTION_DOWN) {
                    requestDrag(viewHolder);
                }
                return false;
            });
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerViewHolder holder, int position) {
            // bindView reads the cursor's current row, so the cursor must be moved to the adapter
            // position first.
            mCursorAdapter.getCursor().moveToPosition(position);
            mCursorAdapter.bindView(holder.itemView, mContext, mCursorAdapter.getCursor());
        }

        @Override
        public int getItemCount() {
            return mCursorAdapter.getCount();
        }

        /**
         * Swaps the tags of the attached views at two adapter positions. If either view is not
         * attached, nothing changes.
         */
        private void swapViewTag(int source, int target) {

            RecyclerView.LayoutManager lm = CamMenuActivity.this.mRecyclerView.getLayoutManager();
            if (lm == null) {
                return;
            }
            View v1 = lm.findViewByPosition(source);
            View v2 = lm.findViewByPosition(target);
            if (v1 != null && v2 != null) {
                int tagSource = (int) v1.getTag();
                v1.setTag(v2.getTag());
                v2.setTag(tagSource);
            }
        }

        @Override
        public void onRowMoved(int source, int target) {
            // A move is done as a chain of swaps between neighbours. For example, source 1 and
            // target 3 swap 1 with 2 and then 2 with 3, which carries the row down one step at a
            // time.
            if (source < target) {
                for (int i = source; i < target; ++i) {
                    swapViewTag(i, i + 1);
                    // The database manager swaps each neighbouring pair in the same order as the
                    // view tags, so the stored order and the tags' positions match.
                    mDbManager.swap(i, i + 1);
                }
            } else {
                for (int i = source; i > target; --i) {
                    swapViewTag(i, i - 1);
                    mDbManager.swap(i, i - 1);
                }
            }
            notifyItemMoved(source, target);
            // The cursor is fetched again after the swaps so that later binds read the new order.
            mCursorAdapter.changeCursor(mDbManager.fetch());
        }

        @Override
        public void onRowSelected(RecyclerViewHolder viewHolder) {
            // Semi-transparent white (alpha 200) marks the row while it is dragged; onRowClear
            // restores opaque white.
            viewHolder.rowView.setBackgroundColor(Color.argb(200, 255, 255, 255));
        }

        @Override
        public void onRowClear(RecyclerViewHolder viewHolder) {
            viewHolder.rowView.setBackgroundColor(Color.WHITE);

        }
    }

    private RecyclerViewAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Read by bindView for the button icon and by the touch and click listeners to choose between
     * dragging and editing.
     */
    private boolean mIsReorderMode = false;

    private CamDatabaseManager mDbManager;
    private Menu optionsMenu;

    ItemTouchHelper mTouchHelper;


    @SuppressLint({"NotifyDataSetChanged", "RestrictedApi"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Fixed setup order: the database is opened before the first fetch, and the adapter exists
        // before the touch callback that is built from it.
        setTitle(this.getBaseContext().getString(R.string.app_name_vms));
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A fresh map restarts the stagger delays at zero; rebinding all rows then probes
                // every server again.
                m_mapDelayServerCheck = new HashMap<>();
                mAdapter.notifyItemRangeChanged(0, mAdapter.mCursorAdapter.getCount());
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        mRecyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // create database manager. it will be closed onDestroy
        mDbManager = new CamDatabaseManager(this);
        mDbManager.open();

        Cursor results = mDbManager.fetch();
        mAdapter = new RecyclerViewAdapter(this, results);
        mRecyclerView.setAdapter(mAdapter);

        // touch helper to drag and drop
        ItemMoveCallback tCallback = new ItemMoveCallback(mAdapter);
        mTouchHelper = new ItemTouchHelper(tCallback);
        mTouchHelper.attachToRecyclerView(mRecyclerView);

        // Gives the permission helper this activity.
        PermissionUtils.getInstance().initialize(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to this screen resets the per-server delay counts and rebinds every row, so
        // every status light is checked again.
        m_mapDelayServerCheck = new HashMap<>();
        mAdapter.notifyItemRangeChanged(0, mAdapter.mCursorAdapter.getCount());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDbManager.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        optionsMenu = menu;
        // The first menu item is shown only when there are at least two rows.
        optionsMenu.getItem(0).setVisible(mAdapter.getItemCount() > 1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            // A new server starts from these default values and is saved only if the editor
            // returns RESULT_OK through mLauncherAdd.
            VMSCamItem info = new VMSCamItem("VMS Server", "0.0.0.0", 3300, "admin", "", 0, "VMSMobile", false, -1, 0, 0, -1, 0, 0);
            Intent intent = new Intent(this, CamEditActivity.class);
            intent.putExtra("kItemInfo", info);
            mLauncherAdd.launch(intent);
            return true;
        }
        else if (item.getItemId() == R.id.action_reorder) {
            // The menu icon and title show the mode the next tap switches to, not the current one.
            mIsReorderMode = !mIsReorderMode;
            if(mIsReorderMode) {
                item.setIcon(R.drawable.baseline_edit_24);
                item.setTitle(R.string.top_btn_mode_to_edit);
            }
            else {
                item.setIcon(R.drawable.baseline_drag_indicator_24);
                item.setTitle(R.string.top_btn_mode_to_reorder);
            }
            // Rebinding all rows swaps each edit button's icon for the new mode.
            mAdapter.notifyItemRangeChanged(0, mAdapter.mCursorAdapter.getCount());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final ActivityResultLauncher<Intent> mLauncherAdd = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                int resultCode = result.getResultCode();
                if (resultCode != Activity.RESULT_OK)
                    return;

                Intent intent = result.getData();
                if(intent==null)
                    return;

                VMSCamItem item = intent.getParcelableExtra("kItemInfo");
                if(item == null)
                    return;

                mDbManager.insert(item);
                Cursor results = mDbManager.fetch();
                mAdapter.mCursorAdapter.changeCursor(results);
                // The new row is taken to be the last one in the fetched cursor.
                mAdapter.notifyItemInserted(results.getCount() - 1);
                optionsMenu.getItem(0).setVisible(mAdapter.getItemCount() > 1);
            });

    private final ActivityResultLauncher<Intent> mLauncherEdit = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                int resultCode = result.getResultCode();
                Intent intent = result.getData();
                if(intent==null)
                    return;

                int itemPos = intent.getIntExtra("kItemPos", -1);
                // Without the position sent by openEdit there is no row to notify, so the result
                // is dropped.
                if(itemPos==-1)
                    return;

                // RESULT_OK means the item was saved and is written back; RESULT_FIRST_USER means
                // it was deleted. Any other code leaves the data alone but still updates the menu.
                if (resultCode == Activity.RESULT_OK) {
                    VMSCamItem item = intent.getParcelableExtra("kItemInfo");
                    if (item != null) {
                        mDbManager.update(item);
                        mAdapter.mCursorAdapter.changeCursor(mDbManager.fetch());
                        mAdapter.notifyItemChanged(itemPos);
                    }
                }
                else if(resultCode == Activity.RESULT_FIRST_USER) {
                    VMSCamItem item = intent.getParcelableExtra("kItemInfo");
                    if (item != null) {
                        mDbManager.delete(item);
                        mAdapter.mCursorAdapter.changeCursor(mDbManager.fetch());
                        mAdapter.notifyItemRemoved(itemPos);
                        // After the removal every remaining row is rebound, so the positions
                        // packed into the tags match the new order.
                        mAdapter.notifyItemRangeChanged(0, mAdapter.mCursorAdapter.getCount());
                    }
                }
                optionsMenu.getItem(0).setVisible(mAdapter.getItemCount() > 1);
    });

    private final ActivityResultLauncher<Intent> mLauncherCam = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                int resultCode = result.getResultCode();
                if (resultCode != Activity.RESULT_OK)
                    return;

                Intent intent = result.getData();
                if(intent==null)
                    return;

                VMSCamItem item = intent.getParcelableExtra("kItemInfo");
                if(item == null)
                    return;

                // Saves the item the video screen returns; this callback does not touch the list.
                mDbManager.update(item);
    });

    private void openEdit(int rowId, int pos) {
        VMSCamItem item = mDbManager.getInfo(rowId);
        Intent intent = new Intent(this, CamEditActivity.class);
        intent.putExtra("kItemInfo", item);
        // The position travels with the item and comes back in the result, so mLauncherEdit knows
        // which row to notify.
        intent.putExtra("kItemPos", pos);
        mLauncherEdit.launch(intent);
    }
    /**
     * Authenticates off the UI thread before leaving this screen. A negative index means failure
     * and only shows a toast with the address.
     */
    private void openCam(int rowId, boolean front) {
        VMSCamItem item = mDbManager.getInfo(rowId);
        new Thread(() -> {
            CamSocket vmsCamSocket = new CamSocket(null, false);
            int userIdInfoIdx = vmsCamSocket.authenticate(item.address, item.port, item.userID, item.userPW);
            runOnUiThread(() -> {
                if (userIdInfoIdx > -1) {
                    item.userIdIdx = userIdInfoIdx;
                    // The front/rear button choice is stored inverted, as whether the camera faces
                    // back.
                    item.vmsCamFacingBack = !front;
                    Intent intent = new Intent(this, CameraVideoActivity.class);
                    intent.putExtra("kItemInfo", item);
                    mLauncherCam.launch(intent);
                }
                else {
                    String txtItemAddr = "\n(" + item.address + ":" + item.port + ")";
                    Toast.makeText(getApplicationContext(), "Connection Failed"+txtItemAddr, Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    /**
     * Maps "address:port" to the number of rows bound for that server since the last reset; it is
     * replaced, not cleared, on refresh and resume.
     */
    Map<String, Integer> m_mapDelayServerCheck;

    @Override
    public void requestDrag(RecyclerView.ViewHolder viewHolder) {
        mTouchHelper.startDrag(viewHolder);
    }
}
