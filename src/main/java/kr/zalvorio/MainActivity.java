/*
 * Hosts a trip web app in a WebView whose pages come only from bundled assets served under a fixed
 * https origin, and bridges that page to native helpers for tickets, weather, nearby places,
 * updates and family sync. The page calls into native code through the KobeNative interface, and
 * native code answers by evaluating global JavaScript callbacks such as window.kobeWalletNative.
 * Links leaving the origin go through an allowlist before any external app is opened. Backup
 * export and import use the system document picker, with pendingBackup kept across recreation so
 * an export survives an activity restart.
 */
package kr.zalvorio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * The host is never reached over the network because network loads are blocked; every request
     * to it is answered by shouldInterceptRequest.
     */
    private static final String BASE = "https://offline.zalvorio.invalid/";
    /**
     * EXPORT and IMPORT are request codes for the document picker; LIMIT is 524,288 bytes and caps
     * both exported and imported backups.
     */
    private static final int EXPORT = 451, IMPORT = 452, LIMIT = 512 * 1024;
    /**
     * pendingBackup holds export text while the save picker is open and doubles as the "export in
     * progress" flag.
     */
    private WebView web; private String pendingBackup;
    private TicketWallet ticketWallet; private KobeWeather weather; private KobeNearby nearby;
    private KobeUpdateNotice updates; private FamilySync family;
    private KobeLaunchSplash splash;private FrameLayout content;

    @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface","SetWebViewClient"}) @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        ticketWallet = new TicketWallet(this, s);
        weather = new KobeWeather(this); nearby = new KobeNearby(this);
        // Deletes this named preferences file on every launch, so nothing stored under it outlives
        // a restart.
        deleteSharedPreferences("kobe-ai-native-v31");
        // If FamilySync fails to construct, family stays null and the family bridge methods fall
        // back to no-ops or error replies.
        try { family = new FamilySync(this); } catch (RuntimeException ignored) { }
        if (s!=null&&s.getBoolean("pending-backup")){File f=new File(getNoBackupFilesDir(),"pending-backup.json");byte[] b=new byte[(int)f.length()];try(DataInputStream in=new DataInputStream(new FileInputStream(f))){in.readFully(b);pendingBackup=new String(b,StandardCharsets.UTF_8);}catch(IOException ignored){}f.delete();}
        getWindow().setStatusBarColor(Color.rgb(18,44,57)); getWindow().setNavigationBarColor(Color.rgb(18,44,57));
        updates=new KobeUpdateNotice(this);
        web = new WebView(this); web.setBackgroundColor(Color.rgb(244,247,247));
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); web.getSettings().setBlockNetworkLoads(true);
        web.addJavascriptInterface(new LocalActions(), "KobeNative");
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageCommitVisible(WebView w, String u) {
                // The splash is told the page is ready only once a page from the bundled origin
                // becomes visible.
                if (splash!=null&&u!=null&&u.startsWith(BASE)) splash.ready();
            }
            @Override public boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest r) {
                String u=r.getUrl().toString();
                // Only main-frame navigations are handed to external(); off-origin subframe loads
                // are blocked without opening anything.
                if(r.isForMainFrame()&&!u.startsWith(BASE)) external(u);
                // Returning true cancels the load in the WebView for every URL outside BASE.
                return !u.startsWith(BASE);
            }
            // Serves the bundled assets for the offline origin; everything else gets an empty 404.
            @Override public WebResourceResponse shouldInterceptRequest(WebView w, WebResourceRequest r) {
                Uri u=r.getUrl(); String p=u.getPath();
                if("https".equals(u.getScheme())&&"offline.zalvorio.invalid".equals(u.getHost())){
                    // A bare origin maps to the index page, so "/" and a missing path both serve
                    // index.html.
                    if(p==null||p.equals("/"))p="/index.html";
                    // The content type is also the allowlist: only these exact names match, so
                    // "/wallet.css" gives text/css, "/place-photos/abc-1.jpg" gives image/jpeg,
                    // and "/foo.js" or any path with ".." gives null and falls through to the 404.
                    String t=p.matches("/(?:index\\.html)")?"text/html":p.matches("/(?:data|legacy-stations|place-data|place-editorial|osm-poi|app|pro-itinerary|pro-offline|pro-core|places|travel-guide|travel17|wallet|weather20|online20|route21|field23|discover23|tour26|family28|advisor30|advisor-model30)\\.js")?"text/javascript":p.matches("/(?:style|pro-itinerary|pro-offline|places|travel-guide|travel17|wallet|weather20|online20|route21|polish22|field23|release23|discover23|design24|tour26|family28|advisor30|advisor-model30)\\.css")?"text/css":p.matches("/place-photos/[a-z0-9-]+\\.jpg")?"image/jpeg":null;
                    // The asset name is the path without its leading slash; JPEGs get no charset,
                    // and a missing asset throws IOException, which falls to the 404 below.
                    if(t!=null)try{return new WebResourceResponse(t,"image/jpeg".equals(t)?null:"UTF-8",getAssets().open(p.substring(1)));}catch(IOException ignored){}
                }
                // Every other host, scheme or unlisted path gets an empty 404 rather than a
                // network fetch.
                return new WebResourceResponse("text/plain","UTF-8",404,"Not Found",null,new ByteArrayInputStream(new byte[0]));
            }
        });
        content=new FrameLayout(this);content.addView(web,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        // Only a fresh launch shows the splash and hides the WebView from accessibility; on
        // recreation the splash is skipped and updates are started at once.
        if(s==null){
            web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            splash=new KobeLaunchSplash(this,this::removeSplash);
            content.addView(splash,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        } else updates.ready();
        setContentView(content); web.loadUrl(BASE+"index.html");
    }
    /**
     * removeSplash is the splash's finish callback; the null check makes repeat calls harmless,
     * and updates.ready() runs here only on the fresh-launch path.
     */
    private void removeSplash(){if(splash!=null){content.removeView(splash);splash=null;web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);if(updates!=null)updates.ready();}}
    private void external(String s) {
        try { Uri u=Uri.parse(s); String scheme=u.getScheme(), h=u.getHost();
            // A tel link opens the dialer with the number filled in; it does not place the call.
            if("tel".equals(scheme)){startActivity(new Intent(Intent.ACTION_DIAL,u));return;}
            // Maps links carrying an api or cid query parameter are sent first to the maps app
            // package, then to any viewer if that app is missing.
            if("https".equals(scheme)&&"www.google.com".equals(h)&&u.getPath()!=null&&u.getPath().startsWith("/maps")&&(u.getQueryParameter("api")!=null||u.getQueryParameter("cid")!=null)){
                Intent i=new Intent(Intent.ACTION_VIEW,u).setPackage("com.google.android.apps.maps");
                try{startActivity(i);}catch(ActivityNotFoundException e){startActivity(new Intent(Intent.ACTION_VIEW,u));}
                return;}
            // Everything else must be https on one of these listed hosts; goo.gl is accepted only
            // for paths under /maps/. Anything not listed only shows a toast.
            if(!("https".equals(scheme)&&h!=null&&("www.google.com".equals(h)||"maps.google.com".equals(h)||"google.com".equals(h)||"www.google.co.jp".equals(h)||"maps.app.goo.gl".equals(h)||("goo.gl".equals(h)&&u.getPath()!=null&&u.getPath().startsWith("/maps/"))||
                "www.hotelmonterey.co.jp".equals(h)||"www.airport.kr".equals(h)||"www.city.kobe.lg.jp".equals(h)||"www.openstreetmap.org".equals(h)||"www.kate.co.jp".equals(h)||"open-meteo.com".equals(h)||"commons.wikimedia.org".equals(h)||"creativecommons.org".equals(h)||"higashinada-journal.com".equals(h)||"jocr.jp".equals(h)||"kisspress.jp".equals(h)||"kobe-nishimura.jp".equals(h)||"library.toanet.jp".equals(h)||"tabelog.com".equals(h)||"wakkoqu.foodre.jp".equals(h)||
                "www.kansai-airport.or.jp".equals(h)||"services.digital.go.jp".equals(h)||"www.japan.travel".equals(h)||"www.jnto.go.jp".equals(h)||"www.kairport.co.jp".equals(h)||"www.knt-liner.co.jp".equals(h)||"www.jejuair.net".equals(h)||
                "www.kobe-access.jp".equals(h)||"bot.talkappi.com".equals(h)||"steakland-kobe.jp".equals(h)||"hyoutan-kobe1957.com".equals(h)||"www.asahi-foods.co.jp".equals(h)||"roushouki.com".equals(h)||"kobe-kazamidori.com".equals(h)||
                "kobe-ijinkan.net".equals(h)||"www.feel-kobe.jp".equals(h)||"www.kobe-port-tower.com".equals(h)||"kobe-maritime-museum.com".equals(h)||"www.kobeherb.com".equals(h)||"www.mouriya.co.jp".equals(h)||"store.starbucks.co.jp".equals(h)||"h-freundlieb.com".equals(h)||"ikutajinja.or.jp".equals(h)||"www.kobe-kitano.net".equals(h)||"umie.jp".equals(h)||"kobekitano-nosta.jp".equals(h)||"www.kobekitano-nosta.jp".equals(h)||"kobecenter.jp".equals(h)||"www.kobecenter.jp".equals(h)||"www.lampwork-museum.com".equals(h)||"www.felissimo.co.jp".equals(h)||"www.nta.co.jp".equals(h)||
                "cloak.ecbo.io".equals(h)))) { Toast.makeText(this,"지원하지 않는 링크입니다.",Toast.LENGTH_SHORT).show(); return; }
            // The catch below covers both a parse failure and the case where no activity can
            // handle the intent.
            startActivity(new Intent(Intent.ACTION_VIEW,u));
        } catch(Exception e){Toast.makeText(this,"열 수 있는 앱이 없습니다.",Toast.LENGTH_SHORT).show();}
    }
    /**
     * JavaScript calls these on a WebView background thread; most hop to the UI thread, while
     * weatherRefresh, walletList, walletDriveUpload, walletDelete and releaseVersion run on the
     * calling thread.
     */
    private class LocalActions {
        /**
         * Without FamilySync, the page still gets an error reply, but only when the id is 1 to 12
         * digits.
         */
        @JavascriptInterface public void familyRequest(final String id,final String action,final String payload){runOnUiThread(()->{if(family!=null)family.request(id,action,payload);else if(id!=null&&id.matches("[0-9]{1,12}"))familyResult(id,"error","{}");});}
        @JavascriptInterface public void familyOpen(final String link){runOnUiThread(()->{if(family!=null)family.open(link);});}
        @JavascriptInterface public String releaseVersion(){return updates==null?"":updates.version();}
        @JavascriptInterface public void checkRelease(){runOnUiThread(()->{if(updates!=null)updates.check(true);});}
        @JavascriptInterface public void weatherRefresh(){weather.refresh();}
        @JavascriptInterface public void advisorLocate(final String session){runOnUiThread(()->nearby.ask(session));}
        @JavascriptInterface public void advisorCancelLocation(){runOnUiThread(()->nearby.cancel());}
        @JavascriptInterface public void walletList(){ticketWallet.list();}@JavascriptInterface public void walletAdd(final String name,final String event){runOnUiThread(()->ticketWallet.pick(name,event));}
        @JavascriptInterface public void walletDriveUpload(final String id){ticketWallet.driveUpload(id);}
        @JavascriptInterface public void walletView(final String id){runOnUiThread(()->ticketWallet.open(id));}@JavascriptInterface public void walletDelete(String id){ticketWallet.delete(id);}
        /**
         * Text that is blank or longer than 16,000 characters is dropped without any reply to the
         * page.
         */
        @JavascriptInterface public void shareItinerary(final String t){runOnUiThread(()->{if(t==null||t.trim().isEmpty()||t.length()>16000)return;try{startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,t),"일정 공유"));}catch(Exception e){Toast.makeText(MainActivity.this,"공유할 앱을 열 수 없습니다.",Toast.LENGTH_SHORT).show();}});}
        /**
         * The limit is measured in UTF-8 bytes, not characters. A second export while one is
         * pending is ignored, and pendingBackup is cleared if the picker cannot open.
         */
        @JavascriptInterface public void exportBackup(final String j){runOnUiThread(()->{if(j==null||j.getBytes(StandardCharsets.UTF_8).length>LIMIT){backupResult("error","512KB 이하의 백업 파일만 사용할 수 있습니다.");return;}if(pendingBackup!=null)return;try{pendingBackup=j;startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json").putExtra(Intent.EXTRA_TITLE,"kobe-trip-backup.json"),EXPORT);}catch(Exception e){pendingBackup=null;backupResult("error","파일 저장 화면을 열 수 없습니다.");}});}
        /**
         * Import does not set pendingBackup itself; it only refuses to start while an export is
         * pending.
         */
        @JavascriptInterface public void importBackup(){runOnUiThread(()->{if(pendingBackup!=null)return;try{startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"),IMPORT);}catch(Exception e){backupResult("error","파일 선택 화면을 열 수 없습니다.");}});}
        @JavascriptInterface public void copy(final String t){runOnUiThread(()->{((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Kobe Trip",t));Toast.makeText(MainActivity.this,"복사했습니다",Toast.LENGTH_SHORT).show();});}
    }
    /**
     * JSONObject.quote turns each value into a quoted, escaped JavaScript string literal. The
     * script returns false when the page has no handler, and that result triggers the toast.
     */
    private void backupResult(String status,String text){if(web==null)return;web.evaluateJavascript("if(window.kobeBackupNative){window.kobeBackupNative("+JSONObject.quote(status)+","+JSONObject.quote(text)+");true}else false",v->{if("false".equals(v))Toast.makeText(this,"앱을 다시 열고 백업 작업을 반복해 주세요.",Toast.LENGTH_SHORT).show();});}
    /**
     * Keeps the pending export text in a private file, which the saved state only marks, since up to
     * 512 KB would overflow the binder that carries the state; onCreate restores it.
     */
    @Override protected void onSaveInstanceState(Bundle s){ticketWallet.saveState(s);if(pendingBackup!=null)try(OutputStream o=new FileOutputStream(new File(getNoBackupFilesDir(),"pending-backup.json"))){o.write(pendingBackup.getBytes(StandardCharsets.UTF_8));s.putBoolean("pending-backup",true);}catch(IOException ignored){}super.onSaveInstanceState(s);}
    /**
     * The ticket wallet gets first claim on every result. pendingBackup is cleared before the
     * result is checked, so cancelling the picker also ends the in-progress state.
     */
    @Override protected void onActivityResult(int q,int r,Intent d){super.onActivityResult(q,r,d);if(ticketWallet.onActivityResult(q,r,d))return;if(q!=EXPORT&&q!=IMPORT)return;String out=pendingBackup;pendingBackup=null;if(r!=RESULT_OK||d==null||d.getData()==null){backupResult("cancelled","");return;}
        // Only content URIs from a document provider are accepted.
        Uri u=d.getData();if(!"content".equals(u.getScheme())){backupResult("error","문서 제공자에서 파일을 선택해 주세요.");return;}
        // Writes or reads the chosen document off the UI thread, then reports back to the page.
        new Thread(()->{String state="error",text="파일을 처리하지 못했습니다. 저장 위치와 파일 접근 권한을 확인해 주세요.";try{if(q==EXPORT){if(out==null)throw new IllegalStateException();try(OutputStream os=getContentResolver().openOutputStream(u,"w")){if(os==null)throw new IllegalStateException();os.write(out.getBytes(StandardCharsets.UTF_8));}state="exported";text="";}else{String read;try(InputStream in=getContentResolver().openInputStream(u);ByteArrayOutputStream buf=new ByteArrayOutputStream()){if(in==null)throw new IllegalStateException();byte[] b=new byte[8192];int n;while((n=in.read(b))!=-1){if(buf.size()+n>LIMIT)throw new IllegalArgumentException();buf.write(b,0,n);}read=new String(buf.toByteArray(),StandardCharsets.UTF_8);}text=read;state="imported";}}catch(IllegalArgumentException e){text="512KB 이하의 백업 파일만 사용할 수 있습니다.";}catch(Exception ignored){}
            // The generic error stands unless the read loop trips LIMIT, for example 520,000
            // buffered bytes plus an 8,192-byte read is 528,192 > 524,288. The reply is dropped if
            // the activity is finishing or destroyed by the time the thread ends.
            String ok=state,msg=text;runOnUiThread(()->{if(!isFinishing()&&!isDestroyed())backupResult(ok,msg);});}).start();}
    @Override protected void onResume(){super.onResume();if(updates!=null)updates.resume();}
    @Override protected void onPause(){if(updates!=null)updates.pause();super.onPause();}
    /**
     * Any pending location request is cancelled whenever the activity leaves the screen.
     */
    @Override protected void onStop(){if(nearby!=null)nearby.cancel();super.onStop();}
        /**
         * Releases the helpers that hold resources; nearby is cancelled again in case onStop did
         * not run.
         */
        @Override protected void onDestroy(){if(splash!=null)splash.dispose();if(updates!=null)updates.close();if(nearby!=null)nearby.cancel();if(family!=null)family.close();super.onDestroy();}
    /**
     * The KobeNearby.PERMISSION result is forwarded to nearby without the grant results.
     */
    @Override public void onRequestPermissionsResult(int q,String[] p,int[] g){super.onRequestPermissionsResult(q,p,g);if(q==KobeNearby.PERMISSION&&nearby!=null)nearby.permission();}
    /**
     * Unlike weatherResult and walletResult, these three do not post to the UI thread, so callers
     * must already be on it.
     */
    void nearbyResult(String s,String a,String message){if(isFinishing()||isDestroyed()||web==null)return;web.evaluateJavascript("window.kobeAdvisorLocationResult && window.kobeAdvisorLocationResult("+JSONObject.quote(s)+","+JSONObject.quote(a)+","+JSONObject.quote(message)+")",null);}
    void familySignal(String s){if(isFinishing()||isDestroyed()||web==null)return;web.evaluateJavascript("window.kobeFamilySignal && window.kobeFamilySignal("+JSONObject.quote(s)+")",null);}
    void familyResult(String id,String s,String j){if(isFinishing()||isDestroyed()||web==null)return;web.evaluateJavascript("window.kobeFamilyResult && window.kobeFamilyResult("+JSONObject.quote(id)+","+JSONObject.quote(s)+","+JSONObject.quote(j)+")",null);}
    /**
     * Opens whatever URL it is given, without the host allowlist used by external().
     */
    void openFamilyDrive(String w){try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(w)));}catch(Exception e){Toast.makeText(this,"Drive 또는 브라우저를 열 수 없습니다.",Toast.LENGTH_SHORT).show();}}
    /**
     * Posts to the UI thread itself, so it can be called from any thread.
     */
    void weatherResult(final String s,final String j){runOnUiThread(()->{if(isFinishing()||isDestroyed()||web==null)return;web.evaluateJavascript("window.kobeWeatherResult && window.kobeWeatherResult("+JSONObject.quote(s)+","+JSONObject.quote(j)+")",null);});}
    void walletResult(final String s,final String j){runOnUiThread(()->{if(isFinishing()||isDestroyed()||web==null)return;web.evaluateJavascript("window.kobeWalletNative && window.kobeWalletNative("+JSONObject.quote(s)+","+JSONObject.quote(j)+")",null);});}
    /**
     * The page's appBack decides whether it handled Back; any result other than the JSON string
     * "true", including a missing function, closes the activity.
     */
    @Override public void onBackPressed(){if(web!=null)web.evaluateJavascript("window.appBack && appBack()",v->{if(!"true".equals(v))finish();});else super.onBackPressed();}
}
