/*
 * Checks network reachability from the device to a fixed list of hosts and writes the results to a
 * scrolling text view. Tapping the start button hides it and starts a background thread that runs
 * the two URL connection checks one after the other. Each check posts its result lines through a
 * handler, so every text update runs on the UI thread. The ping check reports the same way but is
 * not started by the Runnable.
 */
package com.example.hktvnetworktest_https;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared log area for all test output; background threads never touch it directly, only
     * through the handler.
     */
    private TextView theTextView;

    /**
     * Formats the current moment with the default locale's time-only format, used to stamp the
     * start and finish banners.
     */
    private String getTime() {
        Calendar calendar = Calendar.getInstance();
        DateFormat formatTime = DateFormat.getTimeInstance();
        return formatTime.format(calendar.getTime());
    }

    /**
     * Created while the activity is being constructed on the main thread, so this no-argument
     * Handler delivers messages on the UI thread, where changing the view is allowed.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Each message carries one ready-made line under the "result" key; the handler only
            // appends it.
            String str=msg.getData().getString("result");
            theTextView.append(str);

            // Scrolls so the last line sits at the bottom of the view. For example, with 1200 px
            // of text in an 800 px view the offset is 400, so the view scrolls down 400 px; with
            // 500 px of text the offset is negative, so it stays at the top.
            int offset=theTextView.getLayout().getLineTop(theTextView.getLineCount())-theTextView.getHeight();
            if(offset>0)
                theTextView.scrollTo(0,offset);
            else
                theTextView.scrollTo(0,0);
        }
    };

    /**
     * Runs the warehouse check and then the log check in order on one thread, so the WH finished
     * banner always comes before the LOG start banner.
     */
    private Runnable separateThread =new Runnable() {
        @Override
        public void run() {
            CheckURLWH();
            CheckURLLOG();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Lifts all StrictMode thread-policy checks for the main thread, so StrictMode flags no
        // disk or network access made there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        theTextView=findViewById(R.id.textView);
        // Lets the user scroll by hand; the handler also scrolls on its own after each append.
        theTextView.setMovementMethod(new ScrollingMovementMethod());
        final FloatingActionButton fab = findViewById(R.id.fab);
        FloatingActionButton fab2 = findViewById(R.id.fab2);
        fab.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View view) {
                // Hiding the button keeps a second tap from starting another test thread next to
                // the first one; the shown code never shows it again.
                fab.setVisibility(View.GONE);
                // Appended directly because click handlers already run on the UI thread.
                theTextView.append("=== WH network test start " + getTime() + " ===\n");
                Thread t=new Thread(separateThread);
                t.start();
            }
        });
        fab2.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View view){
                // Closes the activity; the test thread is not told to stop.
                finish();
            }
        });
    }

    /**
     * Pings each host once and posts OK or FAIL per host, then a finish banner. The host name is
     * resolved first, and the ping is sent to the resulting IP.
     */
    private void CheckPing() {
        Runtime runtime=Runtime.getRuntime();

        String host="null";
        String[] IPLIST={
                "www.google.com",
                "exchange.retail-shop.example",
                "intracon.retail-shop.example",
                "oix.retail-shop.example",
                "oixfile.retail-shop.example",
                "fwms-tac.retail-shop.example",
                "ppmsapi.retail-shop.example",
                "ppms.retail-shop.example",
                "whlg.retail-shop.example",
                "appconn.retail-shop.example",
                "ddrs.retail-shop.example",
                "whfs.retail-shop.example",
                "hss.retail-shop.example",
                "sso.retail-shop.example",
                "whps.retail-shop.example",
                "wms-ty.retail-shop.example",
                "gplus.retail-shop.example",
                "gpluswms-tko.retail-shop.example",
                "lg-wms-whtko.retail-shop.example",
                "grafana-whtsy.retail-shop.example",
                "imax.retail-shop.example",
                "ssiwms-whtko.retail-shop.example",
                "oix-api.retail-shop.example",
                "whgr.media-group.example",
                "whpp.media-group.example",
                "whppapi.media-group.example",
                "logapps.media-group.example",
                "logerpprd.media-group.example",
                "loggwprd.media-group.example",
                "logsmpprdsvr.media-group.example",
                "logsolprd.media-group.example"
        };

        for(int i=0;i<IPLIST.length;i++)
        {
            try
            {
                // The name is wrapped in an http URL only so that getHost() can pull out the host
                // part.
                URL myUrl = new URL("http://"+IPLIST[i]);
                host=myUrl.getHost();
                String ip = InetAddress.getByName(host).getHostAddress();

                // Sends one echo request (-c 1) and gives the ping process at most 3 seconds (-w
                // 3), so each host takes about 3 seconds at most plus the 1-second pause below.
                Process PingProcess = runtime.exec("/system/bin/ping -c 1 -w 3 " + ip);
                System.out.println("IP: "+ip);

                //返回值
                int mExitValue = PingProcess.waitFor();
                System.out.println(" ExitValue "+mExitValue);
                Message msg=new Message();
                Bundle b=new Bundle();
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // An exit value of 0 means a reply came back; any other value, including a
                // timeout, counts as FAIL.
                if(mExitValue==0){
                    b.putString("result", "PING "+IPLIST[i]+" OK\n");
                    msg.setData(b);
                    handler.sendMessage(msg);
                }else{
                    b.putString("result", "!!!PING "+IPLIST[i]+" FAIL!!!\n");
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
            } catch (Exception e)
            {
                // A name that fails to resolve, or a process that cannot start, lands here and
                // prints only a stack trace, so that host gets no line in the view.
                e.printStackTrace();
            }
        }

        // Posted after the loop, so it follows every per-host line in the queue.
        Message msg=new Message();
        Bundle b=new Bundle();
        b.putString("result", "=== Ping test finished "+getTime()+" ===\n");
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * Tries to connect to each warehouse URL and reports OK or FAIL per URL, then posts a finish
     * banner. A URL counts as reachable when connect() returns without throwing; no request is
     * sent and no response code is read.
     */
    private void CheckURLWH() {
        String[] IPLIST={
                "https://www.google.com",
                "https://exchange.retail-shop.example",
                "https://intracon.retail-shop.example",
                "https://oix.retail-shop.example",
                "https://fwms-tac.retail-shop.example",
                "http://ppmsapi.retail-shop.example",
                "http://ppms.retail-shop.example",
                "http://whlg.retail-shop.example",
                "https://appconn.retail-shop.example",
                "http://ddrs.retail-shop.example",
                "http://whfs.retail-shop.example",
                "https://hss.retail-shop.example",
                "https://sso.retail-shop.example:8443",
                "http://whps.retail-shop.example",
                "https://wms-ty.retail-shop.example",
                "https://gpluswms-tko.retail-shop.example",
                "https://lg-wms-whtko.retail-shop.example",
                "https://grafana-whtsy.retail-shop.example",
                "https://imax.retail-shop.example",
                "https://ssiwms-whtko.retail-shop.example",
                "https://oix-api.retail-shop.example",
                "http://whgr.media-group.example",
                "http://whpp.media-group.example",
                "http://whppapi.media-group.example",
                "http://logapps.media-group.example"
        };

        for(int i=0;i<IPLIST.length;i++)
        {
            try
            {
                URL myUrl = new URL(IPLIST[i]);
                // openConnection only builds the connection object; the network is reached in
                // connect(), which for https URLs also includes the TLS handshake.
                URLConnection conn = myUrl.openConnection();
                // The timeout is in milliseconds, so 30000 allows 30 seconds per attempt. A value
                // of 0 would mean no timeout.
                conn.setConnectTimeout(30000);
                // Every entry uses http or https, so the connection is always an HttpURLConnection
                // and the cast below holds.
                conn.connect();
                ((HttpURLConnection) conn).disconnect();

                Message msg=new Message();
                Bundle b=new Bundle();
                b.putString("result", "Access "+IPLIST[i]+" OK\n");
                msg.setData(b);
                handler.sendMessage(msg);
                // The 1-second pause follows only an OK result; a failed URL moves on to its retry
                // at once.
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e)
            {
                // Each URL gets exactly one retry with the same 30-second connect timeout, so a
                // host that never answers can hold the thread for about a minute.
                try
                {
                    System.out.println("Retry: "+IPLIST[i]);
                    URL myUrl = new URL(IPLIST[i]);
                    URLConnection conn = myUrl.openConnection();
                    conn.setConnectTimeout(30000);
                    conn.connect();
                    ((HttpURLConnection) conn).disconnect();

                    Message msg=new Message();
                    Bundle b=new Bundle();
                    b.putString("result", "Access "+IPLIST[i]+" OK\n");
                    msg.setData(b);
                    handler.sendMessage(msg);
                    try {
                        TimeUnit.SECONDS.sleep(1);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                } catch (Exception e2)
                {
                    // Reached only when both attempts threw, which is the only case reported as
                    // FAIL.
                    e2.printStackTrace();
                    Message msg=new Message();
                    Bundle b=new Bundle();
                    b.putString("result", "!!!Access "+IPLIST[i]+" FAIL!!!\n");
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
            }
        }

        Message msg=new Message();
        Bundle b=new Bundle();
        b.putString("result", "=== WH network test finished "+getTime()+" ===\n");
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * Runs the same connect-and-retry check as the warehouse list, with its own start banner, over
     * a shorter list of log-related URLs.
     */
    private void CheckURLLOG() {
        String[] IPLIST={
                "https://www.google.com",
                "https://oix.retail-shop.example",
                "https://sso.retail-shop.example:8443",
                "https://oix-api.retail-shop.example",
                "http://whgr.media-group.example",
                "http://logapps.media-group.example"
        };

        Message msg3=new Message();
        Bundle b3=new Bundle();
        // The leading newline puts a blank line between the warehouse results and this section.
        b3.putString("result", "\n=== LOG network test start "+getTime()+" ===\n");
        msg3.setData(b3);
        handler.sendMessage(msg3);

        for(int i=0;i<IPLIST.length;i++)
        {
            try
            {
                URL myUrl = new URL(IPLIST[i]);
                URLConnection conn = myUrl.openConnection();
                conn.setConnectTimeout(30000);
                conn.connect();
                ((HttpURLConnection) conn).disconnect();

                Message msg=new Message();
                Bundle b=new Bundle();
                b.putString("result", "Access "+IPLIST[i]+" OK\n");
                msg.setData(b);
                handler.sendMessage(msg);
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e)
            {
                try
                {
                    System.out.println("Retry: "+IPLIST[i]);
                    URL myUrl = new URL(IPLIST[i]);
                    URLConnection conn = myUrl.openConnection();
                    conn.setConnectTimeout(30000);
                    conn.connect();
                    ((HttpURLConnection) conn).disconnect();

                    Message msg=new Message();
                    Bundle b=new Bundle();
                    b.putString("result", "Access "+IPLIST[i]+" OK\n");
                    msg.setData(b);
                    handler.sendMessage(msg);
                    try {
                        TimeUnit.SECONDS.sleep(1);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                } catch (Exception e2)
                {
                    // Both attempts failed; unlike a success, no pause follows before the next
                    // URL.
                    e2.printStackTrace();
                    Message msg=new Message();
                    Bundle b=new Bundle();
                    b.putString("result", "!!!Access "+IPLIST[i]+" FAIL!!!\n");
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
            }
        }

        // Last message posted by the test thread, so it marks the end of the whole run.
        Message msg=new Message();
        Bundle b=new Bundle();
        b.putString("result", "=== LOG network test finished "+getTime()+" ===\n");
        msg.setData(b);
        handler.sendMessage(msg);
    }
}
