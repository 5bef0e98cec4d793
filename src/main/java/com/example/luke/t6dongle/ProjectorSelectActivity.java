/*
 * Finds devices on the network by UDP broadcast, lists them, and lets the user pick one to connect
 * to or open its web page. It also lets the user edit a display name and upload a logcat dump over
 * FTP. onCreate builds the list and starts a background poller. The poller posts each changed
 * result to the UI thread, where myDataset is rebuilt and the adapter is notified. After the third
 * empty poll it opens MainActivity in a fresh task and finishes. The static fields active and
 * activityp, and mysoketService.username, share this activity's state with other classes.
 */
package com.example.luke.t6dongle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.luke.t6dongle.list.MyAdapter;
import com.example.luke.t6dongle.list.MyItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.net.ftp.FTPClient;

public class ProjectorSelectActivity extends Activity implements MyAdapter.OnItemClickHandler {
    private  String TAG = "JWR2100";
    ArrayList<MyItem> myDataset ;
    /**
     * Set to 1 in onCreate, 2 when Back is first pressed, and 3 when discovery gives up and
     * MainActivity is started.
     */
    static int active;
    /**
     * Set in onCreate and returned by getInstance, so it holds the most recently created instance.
     */
    static ProjectorSelectActivity activityp;
    Context context;
    private MyAdapter mAdapter;
    Button mEditButton ;
    Button mUploadButton ;
    EditText mInputId;
    TextView mId;
    /**
     * Read by the poller on each loop; onDestroy clears it so the loop exits after its current
     * pass.
     */
    Boolean g_run_flag = true;
    /**
     * False while the name is shown as text, true while the EditText is shown; each Edit press
     * flips it.
     */
    boolean edit_id_flag = false;
    private RecyclerView mRecyclerView;
    /**
     * Wires the views and starts the poller. The name is read from this activity's private
     * preferences under "UserNameId" and falls back to Build.MODEL when none is stored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.project_listveiw);
        myDataset = new ArrayList<MyItem>();
        this.context = ProjectorSelectActivity.this;
        active = 1;
        this.activityp = this;
        mAdapter = new MyAdapter(myDataset,this);
        mRecyclerView = findViewById(R.id.listview);
        mInputId = findViewById(R.id.editID);
        mEditButton = findViewById(R.id.btn_edit);
        mUploadButton = findViewById(R.id.btn_upload);
        mId = findViewById(R.id.textID);
        mInputId.setVisibility(View.INVISIBLE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        Thread thread = new Thread(projectdetect_thread);
        thread.start();
        mysoketService.username = "";
        SharedPreferences pre = getPreferences(MODE_PRIVATE);
        mysoketService.username = pre.getString("UserNameId", null);
        if (mysoketService.username == null) {
            mysoketService.username = Build.MODEL;
        }
        mId.setText(mysoketService.username);

        mUploadButton.setVisibility(View.INVISIBLE);

        mUploadButton.setOnClickListener(new View.OnClickListener() {
            // The upload button is hidden in onCreate, so this runs only if something makes the
            // button visible.
            @Override
            public void onClick(View v) {
                 WriteMctlogfile();
            }
        });

        // The first press shows the EditText filled with the current name. The second press saves
        // the name, or Build.MODEL if the field is left empty, then hides the keyboard and
        // persists the name with a synchronous commit.
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!edit_id_flag) {
                    {
                        mEditButton.setBackground(getDrawable(R.drawable.edit_done_button));
                        mInputId.setVisibility(View.VISIBLE);
                        mId.setVisibility(View.INVISIBLE);
                        mInputId.setText(mysoketService.username);
                        edit_id_flag = true;
                    }
                } else {
                    {
                        mEditButton.setBackground(getDrawable(R.drawable.edit_button));
                        mInputId.setVisibility(View.INVISIBLE);
                        mId.setVisibility(View.VISIBLE);
                        edit_id_flag = false;
                        mysoketService.username  = mInputId.getText().toString();
                        if(mysoketService.username.isEmpty())
                        {
                             mysoketService.username = Build.MODEL;
                        }
                        mId.setText(mysoketService.username);
                        //hide the soft keyboard
                        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        SharedPreferences pre=getPreferences(MODE_PRIVATE);
                        SharedPreferences.Editor editor =pre.edit();
                        editor.putString("UserNameId", mysoketService.username);
                        editor.commit();
                    }
                }

            }
        });
    }

    public static  ProjectorSelectActivity getInstance() { return activityp; }

    /**
     * Polls GetServerIpAddrlist in a loop. After a list that was published, it sleeps only 10 ms
     * before polling again; after an unchanged or empty result it sleeps 1 s. The timeout counter
     * is never reset, so empty polls count toward the limit even when found results came between
     * them.
     */
    private  Runnable projectdetect_thread = new Runnable() {
        @Override
        public void run() {
            int timeout = 0;
            ArrayList<MyItem > projectlist = null;
            UDP_BoardCast soket = new UDP_BoardCast(context);
            while(g_run_flag) {
                ArrayList<MyItem > ll = soket.GetServerIpAddrlist();
                if( ll.size() != 0)
                {
                    if(projectlist != null)
                    {
                        //same number of projectors as before: wait and poll again
                        if(projectlist.size() == ll.size()) {
                            try {
                                Thread.sleep(1000,0);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                    }
                    // Only the count is compared with the last published list, so a different set
                    // of the same size is not republished.
                    final ArrayList<MyItem> found = ll;
                    // myDataset is emptied, refilled and the adapter told about it on the UI
                    // thread, so the list never holds data that it was not told of.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String host_name = null;
                            InetAddress ipaddr = null;
                            myDataset.clear();
                            for (MyItem item:
                                 found) {
                                // A null entry passes the previous entry's name and address again,
                                // so after a non-null entry addItem drops it as a duplicate.
                                if( item != null ){
                                    host_name = item.host_name;
                                    ipaddr = item.ipaddr;
                                    Log.i(TAG,ipaddr.toString());
                                }
                                addItem(host_name,ipaddr);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                    try {

                        Thread.sleep(10, 0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Saved only after the UI update is posted; the next poll compares its size
                    // with this list.
                    projectlist=ll;
                }
                else
                {
                    // The pre-increment makes the first and second empty polls wait 1 s each; the
                    // third reaches the else branch.
                    if(++timeout < 3) {
                        try {
                            Thread.sleep(1000,0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        active = 3;
                        try {
                            Thread.sleep(1000,0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Intent intent_listview = new Intent();
                        intent_listview.setClass(context, MainActivity.class);
                        // CLEAR_TASK together with NEW_TASK removes this activity's task, and the
                        // explicit finish ends this instance too.
                        intent_listview.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent_listview);
                        ProjectorSelectActivity.this.finish();
                        break;
                    }
                }
            }//end of while(g_run_flag)
        }
    };

    private void addItem( String host_name, InetAddress ipaddr) {
        Boolean addflag = false;
        MyItem myitem = new MyItem();
        myitem.host_name = host_name;
        myitem.ipaddr = ipaddr;
        if (myDataset.size() == 0){
            myDataset.add(myitem);
            return;
        }
        for (MyItem item :
                myDataset) {
            if(item.ipaddr.equals(myitem.ipaddr))
            {
               addflag = true;
            }
        }
        if(!addflag)
        {
            myDataset.add(myitem);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        g_run_flag = false;
    }
    @Override
    public void onItemClick(MyItem myitems){
        if(myitems.action == 1 )
        {
            MySocket.serverIp = myitems.ipaddr;
            this.finish();
        }
        if(myitems.action == 2 ) {
            String url = "http://"+myitems.ipaddr.getHostAddress();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Only the first key-down of a press is counted; held-key repeats are ignored, and the
        // default handling still closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // back key keyCode 4
            active = 2;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes the current logcat buffer to ScreenWave/log on external storage and uploads it on a
     * worker thread. A progress dialog shows during the upload, and a toast reports the result.
     * Nothing happens unless storage is mounted writable.
     */
    public void WriteMctlogfile()
    {
        if (isExternalStorageWritable()) {
            // The date and time go into the file name, so each dump gets its own file down to the
            // second.
            final String date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
            final String timestamp = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
            File sdDir = new File(Environment.getExternalStorageDirectory() + "/ScreenWave");
            File dir = new File(sdDir + "/log");
            final File logFile = new File(dir,"Andorid-logcat-" + android.os.Build.MODEL + "-" + date + "-" + timestamp + ".txt");
            // mkdir creates a single level, so the parent must be made before the log folder.
            if (!(sdDir.exists())) {
                sdDir.mkdir();
            }
            if (!(dir.exists())) {
                dir.mkdir();
            }
            // waitFor blocks the UI thread until logcat has finished writing the file.
            try {
                // -d makes logcat write what it holds and exit; the upload waits for that.
                Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-f", logFile.toString()}).waitFor();
            } catch (IOException | InterruptedException e){
                e.printStackTrace();
            }
           ProgressDialogUtil.showProgressDialog2(context);
            // The network work runs off the UI thread; only the toast is posted back to it.
            Thread dialog_Thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // This stays the failure text unless login, the folder change and the store
                    // all succeed.
                    String mymsg = "Upload failed !!";
                    FTPClient ftpClient = new FTPClient();
                    try {
                        FileInputStream logFIS =new FileInputStream(logFile);
                        String server = "ftp.example";
                        ftpClient.connect(server);
                        if(ftpClient.login("FTP_USERNAME","FTP_PASSWORD"))
                        {
                            boolean stored = ftpClient.changeWorkingDirectory("/syslog");
                            // available() on a freshly opened file stream gives the file size,
                            // which becomes the transfer buffer size.
                            ftpClient.setBufferSize(logFIS.available());
                            ftpClient.setControlEncoding("GBK");
                            // ASCII type, because the upload is a text log.
                            ftpClient.setFileType(ftpClient.ASCII_FILE_TYPE);
                            stored = stored && ftpClient.storeFile(logFile.getName(),logFIS);
                            ftpClient.disconnect();
                            // The local log file is removed only when the server took it.
                            if (stored) {
                                logFile.delete();
                                mymsg ="Uploaded successfully !!";
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Reached on both success and failure, since exceptions are caught above.
                    ProgressDialogUtil.dismiss();
                    final String finalMymsg = mymsg;

                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            Toast.makeText(context, finalMymsg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
            dialog_Thread.start();
        } else if (isExternalStorageReadable()) {
            // storage is only readable
        }
    }

    /**
     * Writable means the state is exactly MEDIA_MOUNTED.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Also accepts MEDIA_MOUNTED_READ_ONLY.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
}
