/*
 * Hosts a WebView of bundled HTML pages and hands JavaScript calls, geofence and location-client
 * setup, start/stop and most activity results to a JavascriptBridge. onCreate must build the
 * bridge before initWeb, because initWeb calls configWeb on it and then loads a start page chosen
 * from the launching intent's extras. Push notifications set those extras, and QR scan results are
 * passed back into the page's onScanResult function. Back presses walk the WebView history and
 * close the activity on some pages.
 */
package br.com.fendenor.mksac.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;

import br.com.fendenor.mksac.g6internet.R;
import br.com.fendenor.mksac.gcm.MKRegistrationIntentService;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends Activity {	

	public static final String NOTIFICACAO_KEY = "notificacao_id";
	private static final String SITE_INICIAL = "site_inicial";
	private static final String AUTO_LOGIN = "auto_login";
	private static final String ID = "ID";
	public static final String MAPA_ZONA = "abrirMapa";
	public static final String PROMOCAO = "abrirPromocao";
	private static final String PROMOCAO_COD = "cod";
	private static final String PROMOCAO_LINK = "linkPromocao";
	public static final String AVALIAR = "tipo_msg";
	private String mensagem;

	public SharedPreferences appPreferences;
	private String site_inicial;
	private String auto_login;
	private String id;
	
	private static WebView webview;
	
	private JavascriptBridge javascriptBridge;

	private String linkPromocao;

	/**
	 * Holds the last QR result after it is normalised; the posted runnable reads this field when
	 * it runs, not when it is posted.
	 */
	public static String urlSite = "";

	
	
	boolean isAppInstalled = false;
	private String cd_os;
	private String cd_integracao;
	


	protected static final String TAG = "MainActivity";
	
    
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);				
		
		// Must come before initWeb, which calls configWeb on this bridge and would otherwise
		// dereference a null field.
		javascriptBridge = new JavascriptBridge(this);
		
		javascriptBridge.getGeofenceList();
		javascriptBridge.buildGoogleApiClient();
		
	
		//Ocultar barra de menus superior
	    getActionBar().hide();
		
	    //configuração do webview
		initWeb();
		
		MKRegistrationIntentService.init(this);
				
		// First-run flag: the field is false only on the very first launch, after which true is
		// written with a synchronous commit so every later launch reads true.
		appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		isAppInstalled = appPreferences.getBoolean("isAppInstalled", false);
		if(!isAppInstalled) {
			SharedPreferences.Editor editor = appPreferences.edit();
			editor.putBoolean("isAppInstalled", true);
			editor.commit();
		}
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		javascriptBridge.start();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Only logs; setIntent is not called and loadUrl is not rerun, so getIntent() keeps
		// returning the launch intent and the page shown does not change.
		Log.d(TAG, "Abrir mapa? "+ intent.getBooleanExtra(MainActivity.MAPA_ZONA, false));
	}
	
	
	
	@Override
	protected void onStop() {
		super.onStop();
		javascriptBridge.stop();
	}
	

	private void initWeb() {
		
		webview = findViewById(R.id.conteudo_wbv);
		
		javascriptBridge.configWeb();
        
		loadUrl(webview);        
        
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadUrl(WebView webView) {
		
		// Extras are tested in a fixed order and the first match wins, so an intent carrying both
		// NOTIFICACAO_KEY and AVALIAR opens notificacao.html; with no matching extra tela stays 0
		// and index.html loads.
		int tela = 0;
		
		if (getIntent().hasExtra(NOTIFICACAO_KEY)) {
			tela = 1;
		} else if(getIntent().hasExtra(MAPA_ZONA)) {
			tela = 2;
			
			id =  getIntent().getExtras().getString(ID);
			javascriptBridge.cod =  getIntent().getExtras().getString(PROMOCAO_COD);
			site_inicial =  getIntent().getExtras().getString(SITE_INICIAL);
			auto_login =  getIntent().getExtras().getString(AUTO_LOGIN);
			
		} else if(getIntent().hasExtra(PROMOCAO)) {
			tela = 3;
			
			javascriptBridge.cod =  getIntent().getExtras().getString(PROMOCAO_COD);
			linkPromocao =  getIntent().getExtras().getString(PROMOCAO_LINK);
		} else if (getIntent().hasExtra(AVALIAR)) {
			tela = 4;
			mensagem =  getIntent().getExtras().getString("mensagem");	
			cd_os =  getIntent().getExtras().getString("cd_os");	
			cd_integracao =  getIntent().getExtras().getString("cd_integracao");	
		}
		switch(tela) {
			case 1:
				webView.loadUrl("file:///android_asset/htmls/notificacao.html");
				break;
			case 2:
				
				if("S".equalsIgnoreCase(auto_login)) {
					
					javascriptBridge.autoLogin(id);
					
					String url = site_inicial;
					if(!url.startsWith("https://") && !url.startsWith("http://")) {
						url = "http://" + url;
					}
					Intent viewIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
					startActivity(viewIntent);
				} else {				
					// Uri.encode escapes characters such as & and =, so a value cannot split the
					// page's query string; the same holds for the page URLs below.
					webView.loadUrl("file:///android_asset/htmls/conectar.html?id="+Uri.encode(id));
				}					
			break;
			case 3:
				webView.loadUrl("file:///android_asset/htmls/promocao.html?link="+Uri.encode(linkPromocao)+"&cod="+Uri.encode(javascriptBridge.cod));
			break;
			case 4:
				webView.loadUrl("file:///android_asset/htmls/avaliar.html?cd="+Uri.encode(cd_integracao)+"&tipo="+Uri.encode(cd_os)+"&msg="+Uri.encode(mensagem));
			break;
			default:
				webView.loadUrl("file:///android_asset/htmls/index.html");
		}		
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		

		switch (requestCode) {
			// QR code scan result
			case JavascriptBridge.QR_CODE_REQUEST:
					if (resultCode == RESULT_OK) {
						String contents = data.getStringExtra("scan_result");
						if(!contents.startsWith("http")){
							contents = "http://"+contents;
						}
						urlSite = contents.replace("!", "/");
						
						
						Handler mHandler = new Handler(Looper.getMainLooper());
						Runnable mRunnable = new Runnable() {

							@Override
							public void run() {
								javascriptBridge.callJavaScript("onScanResult",	urlSite);
							}
							
						};
						mHandler.post(mRunnable);										
				}
			break;
			default:
				// Every other request code is handled by the bridge.
				javascriptBridge.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onBackPressed() {
		
		final WebView webView = findViewById(R.id.conteudo_wbv);
		
		// With no history the activity closes. Otherwise a URL containing "main" or "login"
		// anywhere also closes it. A URL containing "length=1" is replaced by main.html instead of
		// going back, and any other page goes back one step.
		if (webView.canGoBack()) {
			
			
			if(webView.getUrl().indexOf("main") != -1) {
				finish();
			}
			else if(webView.getUrl().indexOf("login") != -1) {
				finish();		
			} else {
				Log.e("onBackPressed", webView.getUrl());	
				String marker = "length=1";
				if(webView.getUrl().contains(marker)){
					webView.loadUrl("file:///android_asset/htmls/main.html");
				} else {
					webView.goBack();
				}
			}
			
			
		} else {
			finish();
		}
	}
	    

	@SuppressWarnings("unused")
	private void addShortcut(){

		Intent shortcutIntent = new Intent(this, MainActivity.class);

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(this,R.drawable.brand_icon));
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		sendBroadcast(intent);
	}

	
	
}
