package com.tellenix.eldorado;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.Session;
import com.tellenix.eldorado.sku2.R;
import com.tellenix.partner.FDPartnerManager;
import com.tellenix.partner.partners.NGageAgent;
import com.torsanex.TorsaNex;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's activity: it hosts the engine's GL view and hands itself to every manager that works
 * through it. Its lifecycle starts the game and is passed on to the managers.
 */
public class eldorado extends Activity implements WebviewDialog.WebviewDialogDelegate
{
	private FrameLayout m_FrameLayout;
	private GLSurfaceView m_GLView;
	private Beam m_Beam;
	private IGGooglePlay m_GooglePlay;
	private WebviewDialog m_WebviewDialog;

	/**
	 * FacebookHelper's invite prompt asks for the Facebook invite dialog with this broadcast.
	 */
	private final BroadcastReceiver m_FBInviteReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			FBAgent.sharedManager().fbShowInviteDialog();
		}
	};

	/**
	 * The engine draws its own frames; this build has no engine drawing here.
	 */
	private static class EngineRenderer implements GLSurfaceView.Renderer
	{
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
		}

		@Override
		public void onDrawFrame(GL10 gl) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		IGLog.configureLogbackDirectly( this );
		IGLog.setLogLevel( JNIUtils.getLogLevel() );

		JNIUtils.sharedManager().setActivity( this );
		HttpManager.sharedManager().setActivity( this );
		// SocketTransport's handler binds to the thread that first touches it, which must be this one.
		SocketTransport.sharedManager().setActivity( this );
		StoreHelper.sharedManager().setActivity( this );
		YahooGames.setActivity( this );

		// The GL view needs its renderer before anything queues an event on it.
		m_FrameLayout = new FrameLayout( this );
		m_GLView = new GLSurfaceView( this );
		m_GLView.setEGLContextClientVersion( 2 );
		m_GLView.setRenderer( new EngineRenderer() );
		m_FrameLayout.addView( m_GLView );
		setContentView( m_FrameLayout );

		TorsaNex.onCreateActivity( this );
		FBAgent.sharedManager().initialize( this );
		FDPartnerManager.sharedManager().init( this );
		FDPartnerManager.sharedManager().onCreate( savedInstanceState );
		NGageAgent.sharedManager().onCreate( this );
		NotificationHelper.sharedManager().initialize( this );
		NotificationHelper.sharedManager().enablePush();
		Appirater.sharedManager().initialize( this );
		Appirater.sharedManager().appLaunched( false );
		FacebookHelper.sharedManager().initialize( this );
		registerReceiver( m_FBInviteReceiver, new IntentFilter( "com.tellenix.eldorado.sku2.broadcast.show_fb_invite" ) );

		m_Beam = new Beam( this );
		m_GooglePlay = new IGGooglePlay( this );
		YahooGames.start( this, null );
		IGTempFolder.sharedManager().cleanupDirIfNeeded();
		NotificationHelper.sharedManager().trackNotificationFromAction( getIntent() );
	}

	public GLSurfaceView getGLView()
	{
		return m_GLView;
	}

	public ViewGroup getFrameLayout()
	{
		return m_FrameLayout;
	}

	/**
	 * The engine's entries to Google Play Games and the web dialog. Like
	 * JNIUtils.showAppRatingDialog, each runs on the UI thread of the game's activity.
	 */
	public static void googlePlayConnect(final int callbackId)
	{
		final eldorado eld = (eldorado)(JNIUtils.sharedManager().getMainActivity());
		eld.runOnUiThread( new IGRunnable() {
			@Override
			public void run()
			{
				eld.m_GooglePlay.connect( callbackId );
			}
		});
	}

	public static void googlePlayDisconnect()
	{
		final eldorado eld = (eldorado)(JNIUtils.sharedManager().getMainActivity());
		eld.runOnUiThread( new IGRunnable() {
			@Override
			public void run()
			{
				eld.m_GooglePlay.disconnect();
			}
		});
	}

	public static void googlePlayShowAchievements()
	{
		final eldorado eld = (eldorado)(JNIUtils.sharedManager().getMainActivity());
		eld.runOnUiThread( new IGRunnable() {
			@Override
			public void run()
			{
				eld.m_GooglePlay.showAchievements();
			}
		});
	}

	public static void googlePlayShowLeaderboard()
	{
		final eldorado eld = (eldorado)(JNIUtils.sharedManager().getMainActivity());
		eld.runOnUiThread( new IGRunnable() {
			@Override
			public void run()
			{
				eld.m_GooglePlay.showLeaderboard();
			}
		});
	}

	/**
	 * The game keeps one web dialog: the first call creates it, later calls load their URL in it.
	 * Its answer reaches Lua through the delegate methods below.
	 */
	public static void showWebview(final String url, final int callbackId)
	{
		final eldorado eld = (eldorado)(JNIUtils.sharedManager().getMainActivity());
		eld.runOnUiThread( new IGRunnable() {
			@Override
			public void run()
			{
				if (eld.m_WebviewDialog == null)
					eld.m_WebviewDialog = new WebviewDialog( eld, android.R.style.Theme_Translucent_NoTitleBar, eld, callbackId, url );
				else
					eld.m_WebviewDialog.setNewUrlAndCallback( url, callbackId );
				eld.m_WebviewDialog.show();
			}
		});
	}

	public void noOffersAvailable()
	{
		new AlertDialog.Builder( this )
				.setMessage( R.string.no_offers_available )
				.setPositiveButton( android.R.string.ok, null )
				.show();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		FBAgent.sharedManager().onStart();
	}

	@Override
	protected void onStop()
	{
		FBAgent.sharedManager().onStop();
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		EldoradoApplication.isInForeground = true;
		m_GLView.onResume();
		m_Beam.onResume();
		NGageAgent.sharedManager().onResume();
		NotificationHelper.sharedManager().cleanupLocalNotifications();
	}

	@Override
	protected void onPause()
	{
		EldoradoApplication.isInForeground = false;
		m_Beam.onPause();
		NotificationHelper.sharedManager().scheduleLocalNotifications();
		m_GLView.onPause();
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent( intent );
		setIntent( intent );
		m_Beam.onNewIntent( intent );
		NotificationHelper.sharedManager().trackNotificationFromAction( intent );
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult( requestCode, resultCode, data );
		FDPartnerManager.sharedManager().onActivityResult( requestCode, resultCode, data );
		m_GooglePlay.onActivityResult( requestCode, resultCode );
		if (Session.getActiveSession() != null)
			Session.getActiveSession().onActivityResult( this, requestCode, resultCode, data );
	}

	/**
	 * A partner's ad takes the back key first; otherwise the engine decides, and confirms through
	 * JNIUtils.androidKeycodeBackPressConfirmed.
	 */
	@Override
	public void onBackPressed()
	{
		if (!FDPartnerManager.sharedManager().onBackButton())
			JNIUtils.callLuaHandleCommand( CONST.kLBMessage_backPressed );
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		JNIUtils.purgeCachedData();
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver( m_FBInviteReceiver );
		TorsaNex.onDestroyActivity( this );
		NGageAgent.sharedManager().onDestroy();
		super.onDestroy();
	}

	@Override
	public void WebviewDialogDelegate_onFinish(WebviewDialog dlg, String URL, int callbackId, String result)
	{
		dlg.dismiss();
		JNIUtils.callLuaHandlerWithString( callbackId, result );
	}

	@Override
	public void WebviewDialogDelegate_onError(WebviewDialog dlg, String URL, int callbackId, String error)
	{
		dlg.dismiss();
		JNIUtils.callLuaHandlerWithString( callbackId, error );
	}
}
