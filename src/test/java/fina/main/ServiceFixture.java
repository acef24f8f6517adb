package fina.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import data.DataFuncs;
import data.DataHelper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.AccountingService;

/**
 * Test helper: starts the stand-in service in-process on a free port, points the app's base at
 * it the way the settings' server dialog does (Params serviceAddr, servicePort, companyCode) and
 * runs AsyncTasks inline, so a screen's task has finished once the main looper is idle.
 */
public final class ServiceFixture {
	public static AccountingService service;

	public static DataFuncs start() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = new AccountingService(0, null);
		service.start();
		DataFuncs base = base();
		base.setParamValue("serviceAddr", "127.0.0.1");
		base.setParamValue("servicePort", String.valueOf(service.getPort()));
		base.setParamValue("companyCode", "test");
		return base;
	}

	/** The app's own base, opened as BaseActivity opens it. */
	public static DataFuncs base() {
		DataHelper helper = new DataHelper(RuntimeEnvironment.getApplication());
		helper.CreateDatabase();
		return new DataFuncs(helper.m_DataBase);
	}

	/** Lets the host play any sound (the error beep) and collects the players made, in order. */
	public static List<ShadowMediaPlayer> recordSounds() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void stop() {
		if (service != null)
			service.stop();
		service = null;
	}
}
