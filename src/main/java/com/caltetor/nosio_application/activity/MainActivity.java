/*
 * Runs the app's single screen: it builds a title bar and thirteen page fragments, keeps one page
 * visible at a time, and chooses among them by the integer uiPage through switchUI. A bound
 * BTService talks to the device; its callbacks, the search dialog and a 200 ms timer thread drive
 * the connection flow, and each timer tick also sends pending AppState changes to the device
 * through BluetoothController. Incoming frames from the controller are moved to the UI thread and
 * routed by onDataReceived, which either changes mode through switchMode or refreshes the page
 * that shows the changed value. Page listeners set uiPage and call switchUI, and handleBack walks
 * back through the recorded page history.
 */
package com.caltetor.nosio_application.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.dsp.core.config.EqPresets;
import app.dsp.core.config.ProtocolIds;
import app.dialog.DeviceSearchDialog;
import app.dialog.DeviceSearchListener;
import app.dialog.LoadingDialogFragment;
import app.dialog.MessageCallback;
import app.dialog.MessageDialogFragment;
import app.dsp.core.permission.PermissionHelper;
import app.dsp.core.permission.PermissionListener;
import app.dsp.core.protocol.AppState;
import app.dsp.core.protocol.BluetoothController;
import app.dsp.core.protocol.ChannelMap;
import app.dsp.core.protocol.ChannelMap.CommandType;
import app.dsp.core.protocol.ChannelMap.MessageType2;
import app.dsp.core.protocol.CommandBuilder;
import app.dsp.core.protocol.event.DataReceiveListener;
import app.ui.xover.ActionListener;
import app.dsp.core.ui.AudioPageListener;
import app.ui.xover.AudioSettingFragment;
import app.ui.xover.BluetoothPlayerFragment;
import app.ui.xover.DabFragment;
import app.ui.xover.EqFragment;
import app.dsp.core.ui.EqPageListener;
import app.ui.xover.MainEntryListener;
import app.ui.xover.MainFragment;
import app.ui.xover.ModeIconFragment;
import app.ui.xover.NavigationListener;
import app.dsp.core.ui.RadioActionListener;
import app.ui.xover.RadioFragment;
import app.ui.xover.RadioSettingsFragment;
import app.ui.xover.RgbFragment;
import app.ui.xover.SettingsFragment;
import app.ui.xover.SoundToggleListener;
import app.ui.xover.SwcFragment;
import app.ui.xover.TitleBarFragment;
import app.ui.xover.UsbPlayerFragment;
import app.ui.xover.VolumeFragment;
import app.dsp.core.util.ActivityUtil;
import app.dsp.core.util.AppLog;
import app.dsp.core.util.FrequencyUtils;
import app.dsp.core.util.PrefsUtil;
import app.dsp.core.util.ToastHelper;

import com.caltetor.nosio_application.service.BTService;
import com.caltetor.nosio_application.service.BTServiceListener;

/**
 * Page numbers used by uiPage, oldPage and the back history: 0 main grid, 2 EQ (landscape), 5
 * volume, 6 radio, 7 USB/SD/disc player, 8 settings, 9 radio settings, 10 mode icon for the
 * aux-style inputs, 11 Bluetooth player, 12 RGB, 13 SWC, 14 DAB, 15 audio settings. Values 1, 3
 * and 4 are not assigned by any shown path, and switchUI shows nothing for them.
 */
public class MainActivity extends FragmentActivity {

    // 界面编号开始
    private int uiPage = 0;
    /**
     * Every fragment below is created once in onCreate and added to its own container; switchUI
     * only shows and hides them, so each page keeps its views and state while hidden.
     */
    private TitleBarFragment titleBar;
    private MainFragment mainFragment;
    private EqFragment eqFragment;
    private VolumeFragment volumeFragment;
    private RadioFragment radioFragment;
    private UsbPlayerFragment usbFragment;
    private SettingsFragment settingsFragment;
    private RadioSettingsFragment radioSettingsFragment;
    private ModeIconFragment modeIconFragment;
    private BluetoothPlayerFragment bluetoothFragment;
    private RgbFragment rgbFragment;
    private SwcFragment swcFragment;
    private DabFragment dabFragment;

    private AudioSettingFragment audioSettingFragment;

    private LoadingDialogFragment loadingDialog;
    private DeviceSearchDialog searchDialog;
    private MessageDialogFragment messageDialog;

    /**
     * Page that was visible after the last switchUI call. switchUI compares it with uiPage to know
     * which page to hide, whether to restore portrait after leaving EQ, and what to record as the
     * page to return to.
     */
    private int oldPage = 0;

    // 进入调音前所在界面
    private int pageBeforeVolume = 0;
    /**
     * Return target when backing out of the audio page (15); pageBeforeVolume above plays the same
     * role for the volume page (5). Example: radio 6 to audio 15 records 6; audio to EQ 2 and back
     * to audio does not overwrite it, so a second back lands on radio instead of bouncing between
     * EQ and audio.
     */
    private int pageBeforeAudio = 0;
    // 界面编号结束

    // 蓝牙连接设置开始
    private boolean searching;
    /**
     * Set only through setDeviceConnected; switchUI reads it to decide whether the title bar's
     * volume shortcut should be updated.
     */
    private boolean deviceConnected = false;
    /**
     * Timer ticks counted while searching is true. onTimerTick abandons the connection at 50
     * ticks, about 10 seconds at 200 ms per tick; startBtService and the first DISPLAY frame reset
     * it to 0.
     */
    private int connectRetries;

    private ToastHelper toastHelper;
    private BtConnector btConnector;
    private PermissionHelper permissionHelper;
    private LocationListener locationListener;
    private BTService btService;
    /**
     * Process-wide singleton; this activity registers the frame listener on it in onCreate and
     * sends every outgoing command through it.
     */
    private BluetoothController controller = BluetoothController.getInstance();

    private TimerThread timerThread;
    /**
     * Mode page last set by switchMode (6, 7, 10, 11 or 14). onDataReceived uses the value 11 to
     * send music metadata to the Bluetooth page instead of the USB page.
     */
    private int currentMode;
    /**
     * Counts ticks so the Bluetooth page is refreshed every fifth tick, about once per second.
     */
    private int syncCounter;
    /**
     * Flipped on every tick; decides whether balance or fade gets its turn to be sent.
     */
    private boolean toggleFlag;
    /**
     * Sub-mode for the mode-icon page: 0 for AUX_IN, 1 for OPT, 2 for COX, 3 for ANDROID_HIGH. Set
     * by the main entries and by switchMode, then passed to modeIconFragment.showMode when page 10
     * opens.
     */
    private int auxMode;

    /**
     * Written on the UI thread and read by the TimerThread loop; volatile so the loop sees the
     * cleared value and exits after its current sleep.
     */
    private volatile boolean timerRunning;
    // 蓝牙连接设置结束

    private boolean paused;
    /**
     * When true, the title bar's volume action and main-grid entry and tab selections are dropped.
     * onReady and every mode other than IDLE in switchMode set it back to false.
     */
    private boolean ignoreEvents = false;

    /**
     * A disconnect also forces the main page, so no device page stays open without a device; a
     * connect only reveals the entry grid and leaves the current page alone.
     */
    private void setDeviceConnected(boolean connected) {
        deviceConnected = connected;
        if (connected) {
            titleBar.setDevConnected(true);
            mainFragment.setGridVisible(true);
            return;
        }
        titleBar.setDevConnected(false);
        mainFragment.setGridVisible(false);
        uiPage = 0;
        switchUI();
    }

    /**
     * The field is cleared so the next showSearchDialog builds a fresh dialog instead of reusing a
     * dismissed one.
     */
    private void dismissSearchDialog() {
        if (this.searchDialog != null) {
            this.searchDialog.dismiss();
            this.searchDialog = null;
        }
    }

    /**
     * Reuses one dialog instance and adds it only if not already added, so repeated scan failures
     * don't stack dialogs. commitAllowingStateLoss lets this run from service callbacks that may
     * arrive after the activity has saved its state.
     */
    private void showSearchDialog() {
        if (this.searchDialog == null) {
            this.searchDialog = new DeviceSearchDialog(this);
            this.searchDialog.setListener(this.deviceSearchListener);
        }
        if (!this.searchDialog.isAdded()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(this.searchDialog, "dialog_style");
            transaction.commitAllowingStateLoss();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // permissionHelper is created only on API 23 and above, so this version check matches
            // that guard and the dialog learns whether it may scan.
            this.searchDialog.setPermissionGranted(this.permissionHelper.checkPermissions(this));
        }
    }

    /**
     * Called from onDestroy. Removing every callback and message drops pending timer ticks and
     * delayed refreshes so none run against the destroyed pages; the location listener and the
     * service binding are released too.
     */
    private void releaseResources() {
        AppLog.log("MainActivity", "onDestroy");
        this.handler.removeCallbacksAndMessages(null);
        // permissionHelper exists only on API 23 and above.
        if (this.permissionHelper != null) {
            this.permissionHelper.release();
        }
        if (this.locationListener != null) {
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this.locationListener);
        }
        this.btConnector.unbind();
    }

    private void logPause() {
        AppLog.log("MainActivity", "onPause");
    }

    /**
     * Clearing paused lets showLoading show dialogs again. When resumed on the EQ page, the redraw
     * is delayed 100 ms, giving the page time to be laid out again.
     */
    private void handleResume() {
        AppLog.log("MainActivity", "onResume");
        this.paused = false;
        if (this.uiPage == 2) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.eqFragment.refreshEq();
                }
            }, 100L);
        }
    }

    private void logStart() {
        AppLog.log("MainActivity", "onStart");
    }

    /**
     * While paused is true, showLoading does nothing, so no dialog is shown after the activity has
     * stopped.
     */
    private void handleStop() {
        AppLog.log("MainActivity", "onStop");
        this.paused = true;
    }
    /**
     * Created on the main thread during activity construction, so its messages run on the UI
     * thread. TimerThread posts what 0 through postMessage, which becomes one onTimerTick call;
     * other what values are only passed to the superclass.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                MainActivity.this.onTimerTick();
            }
            super.handleMessage(message);
        }
    };
    /**
     * The permission result needs no action here; showSearchDialog asks the helper directly each
     * time.
     */
    PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionResult(boolean granted) {
        }
    };
    /**
     * Title bar actions: 1 is the connect switch (checked enables Bluetooth and starts scanning,
     * unchecked disconnects and returns to main), 0 is back, 2 opens the volume page.
     */
    ActionListener titleBarListener = new ActionListener() {
        @Override
        public void onAction(int action, boolean checked) {
            if (action == 1) {
                if (checked) {
                    btConnector.enableBluetooth();
                    // The connected indicator stays off until a DISPLAY frame arrives in
                    // onDataReceived.
                    titleBar.setDevConnected(false);
                } else {
                    btService.disconnect();
                    toastHelper.show(getResources().getString(com.zcm.zcm_application.R.string.dev_disconnected));
                    setDeviceConnected(false);
                }
            } else if (action == 0) {
                handleBack();
            } else if (action == 2) {
                if (ignoreEvents) {
                    return;
                }
                uiPage = 5;
                switchUI();
            }
        }
    };

    /**
     * Seeds the service's parameter table right after binding, before any device is connected.
     * Main volume and every one of the EqPresets.bandCount EQ bands get values from
     * FrequencyUtils.encodeLevel, balance, rear balance and sub volume get the encoded 0.0 gain,
     * the eight tone slots get fixed raw values, and each band is unmuted.
     */
    private void initDefaults() {
        int i, j;
        int mainVolume = FrequencyUtils.encodeLevel(false, 106);
        btService.setParam(ProtocolIds.mainVolumeIds[0], mainVolume);
        int eqGain = FrequencyUtils.encodeLevel(false, 100);
        for (i = 0; i < EqPresets.bandCount; ++i) {
            btService.setParam(ProtocolIds.eqBandIds[i], eqGain);
        }
        int zeroGain = FrequencyUtils.encodeGain(0.0d);
        btService.setParam(ProtocolIds.balanceFrontIds[0], zeroGain);
        btService.setParam(ProtocolIds.balanceRearIds[0], zeroGain);
        btService.setParam(ProtocolIds.subVolumeIds[0], zeroGain);
        // Tone slots take raw values with no encoding step, unlike the entries above.
        btService.setParam(ProtocolIds.toneIds[0], 6);
        btService.setParam(ProtocolIds.toneIds[1], 12);
        btService.setParam(ProtocolIds.toneIds[2], 15);
        btService.setParam(ProtocolIds.toneIds[3], 18);
        btService.setParam(ProtocolIds.toneIds[4], 22);
        btService.setParam(ProtocolIds.toneIds[5], 23);
        btService.setParam(ProtocolIds.toneIds[6], 0);
        btService.setParam(ProtocolIds.toneIds[7], 0);
        for (j = 0; j < EqPresets.bandCount; ++j) {
            btService.setChannelMute(j, false);
        }
    }

    /**
     * Starts the tick loop that handles the connect timeout and sends pending AppState changes;
     * onReady stops it.
     */
    private void onDeviceReady() {
        startTimerThread();
    }

    private void dismissLoading() {
        if (this.loadingDialog != null) {
            // A connection that ends while the app is in the background closes it too.
            this.loadingDialog.dismissAllowingStateLoss();
            this.loadingDialog = null;
        }
    }

    /**
     * Nothing is shown while stopped. The tip and progress are reset on every call, so a reused
     * dialog starts again from zero progress.
     */
    private void showLoading(String message) {
        if (paused) {
            return;
        }
        if (this.loadingDialog == null) {
            this.loadingDialog = new LoadingDialogFragment(this);
            this.loadingDialog.setCancelable(false);
        }
        if (!this.loadingDialog.isAdded()) {
            this.loadingDialog.show(getSupportFragmentManager(), "dialog_style");
        }
        this.loadingDialog.setTip(message);
        this.loadingDialog.clearProgress();
    }

    private void dismissMessage() {
        if (this.messageDialog != null) {
            this.messageDialog.dismiss();
            this.messageDialog = null;
        }
    }

    /**
     * selectedIndex tags which prompt is shown and comes back to messageCallback as clickedIndex;
     * index 0 is the exit prompt raised by handleBack on the main page.
     */
    private void showMessage(int selectedIndex, String message) {
        if (this.messageDialog == null) {
            this.messageDialog = new MessageDialogFragment();
            this.messageDialog.setListener(this.messageCallback);
            this.messageDialog.setCancelable(false);
        }
        if (!this.messageDialog.isAdded()) {
            this.messageDialog.show(getSupportFragmentManager(), "message_dialog");
        }
        this.messageDialog.setSelectedIndex(selectedIndex);
        this.messageDialog.setMessage(message);
    }

    /**
     * Back navigation by page: main asks to exit; EQ goes to audio settings; volume returns to
     * pageBeforeVolume; the mode, settings, RGB, SWC and DAB pages go to main; radio settings goes
     * to radio; audio settings returns to pageBeforeAudio. Any other page value is ignored and
     * switchUI is not called.
     */
    private void handleBack() {
        if (this.uiPage != 0) {
            if (this.uiPage != 2) {
                if (this.uiPage != 5) {
                    switch (this.uiPage) {
                        case 6:
                        case 7:
                        case 8:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                            this.uiPage = 0;
                            break;
                        // Leaving radio settings for radio; for device type 164 the device is also
                        // told to switch to radio mode.
                        case 9:
                            if (AppState.getInstance().getDeviceType() == 164) {
                                BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_RADIO, null));
                            }
                            this.uiPage = 6;
                            break;
                        case 15:
                            this.uiPage = this.pageBeforeAudio;
                            break;
                        default:
                            return;
                    }
                } else {
                    this.uiPage = this.pageBeforeVolume;
                }
            } else {
                // For device type 164 the audio page's tab is synchronised before it is shown
                // again.
                if (AppState.getInstance().getDeviceType() == 164) {
                    this.audioSettingFragment.syncTab();
                }
                this.uiPage = 15;
            }
            // Every path that reaches this line has changed uiPage, so switchUI hides the old page
            // and shows the new one.
            switchUI();
        } else {
            // On the main page back never exits directly; the activity finishes only if the user
            // confirms this prompt.
            showMessage(0, getResources().getString(com.zcm.zcm_application.R.string.exit_warn));
        }
    }

    /**
     * Called by the service while it connects; ignored when no loading dialog exists.
     */
    private void updateLoadingProgress(int percent) {
        if (this.loadingDialog != null) {
            this.loadingDialog.setProgress(percent);
        }
    }

    /**
     * Called from TimerThread, not the UI thread. Message.obtain takes a pooled message, and the
     * handler delivers it on the UI thread.
     */
    private synchronized void postMessage(int what) {
        Message message = Message.obtain();
        message.what = what;
        this.handler.sendMessage(message);
    }

    /**
     * Setting searching and clearing connectRetries starts the 10 second connect timeout counted
     * by onTimerTick. The address is saved before connecting, so later scans started by startScan
     * look for this device and onScanUpdate can match it. The config, EQ table and sample rate are
     * passed to the service before connectDevice.
     */
    private void startBtService(String address) {
        AppLog.log("MainActivity", "startBTService: " + address);
        this.searching = true;
        this.connectRetries = 0;
        showLoading(getResources().getString(com.zcm.zcm_application.R.string.reloading));
        this.btConnector.saveAddress(address);
        this.btService.setConfig(1933, 1572);
        this.btService.setEqTable(EqPresets.freqIndexes40);
        this.btService.setSampleRate(1565);
        this.btService.connectDevice(address);
    }

    /**
     * Applies uiPage. When it differs from oldPage, the new page is shown and the others hidden in
     * one transaction, EQ forces landscape and hides the title bar's own layout, and leaving EQ
     * restores both. With both at 0 every page but main is hidden: onCreate leaves EQ visible, and
     * the call from onServiceConnected is what hides it. Any other call with an unchanged page
     * does nothing.
     */
    private void switchUI() {
        AppLog.log("MainActivity", "switchUI uiPage: " + this.uiPage + " uiPageOld: " + this.oldPage);
        FragmentTransaction i = getSupportFragmentManager().beginTransaction();
        if (this.uiPage != this.oldPage) {
            // Returning to main only hides the page being left, since the other pages are already
            // hidden.
            if (this.uiPage == 0) {
                if (this.oldPage != 2) {
                    switch (this.oldPage) {
                        case 5:
                            i.show(this.mainFragment);
                            i.hide(this.volumeFragment);
                            i.commitAllowingStateLoss();
                            break;
                        case 6:
                            i.show(this.mainFragment);
                            i.hide(this.radioFragment);
                            i.commitAllowingStateLoss();
                            break;
                        case 7:
                            i.show(this.mainFragment);
                            i.hide(this.usbFragment);
                            i.commitAllowingStateLoss();
                            break;
                        case 8:
                            i.show(this.mainFragment);
                            i.hide(this.settingsFragment);
                            i.commitAllowingStateLoss();
                            break;
                        case 9:
                            i.show(this.mainFragment);
                            i.hide(this.radioSettingsFragment);
                            i.commitAllowingStateLoss();
                            break;
                        case 10:
                            i.show(this.mainFragment);
                            i.hide(this.modeIconFragment);
                            i.commitAllowingStateLoss();
                            break;
                        case 11:
                            i.show(this.mainFragment);
                            i.hide(this.bluetoothFragment);
                            i.commitAllowingStateLoss();
                            break;
                        case 12:
                            i.show(this.mainFragment);
                            i.hide(this.rgbFragment);
                            i.commitAllowingStateLoss();
                            break;
                        case 13:
                            i.show(this.mainFragment);
                            i.hide(this.swcFragment);
                            i.commitAllowingStateLoss();
                            break;
                        case 14:
                            i.show(this.mainFragment);
                            i.hide(this.dabFragment);
                            i.commitAllowingStateLoss();
                            break;
                        case 15:
                            i.show(this.mainFragment);
                            i.hide(this.audioSettingFragment);
                            i.commitAllowingStateLoss();
                            break;
                        default:
                            break;
                    }
                } else {
                    // Leaving EQ for main also restores portrait, which the EQ page had switched
                    // to landscape.
                    i.show(this.mainFragment);
                    i.hide(this.eqFragment);
                    i.commitAllowingStateLoss();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                // Main entry highlights are refreshed on every return to main; for device type 164
                // the device is told the main page is open.
                this.mainFragment.refreshEntryStates();
                this.titleBar.setSelfLayoutVisible(true);
                if (AppState.getInstance().getDeviceType() == 164) {
                    BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_UI_MAIN, null));
                }
            } else if (this.uiPage == 2) {
                i.show(this.eqFragment);
                i.hide(this.mainFragment);
                i.hide(this.volumeFragment);
                i.hide(this.radioFragment);
                i.hide(this.usbFragment);
                i.hide(this.settingsFragment);
                i.hide(this.radioSettingsFragment);
                i.hide(this.modeIconFragment);
                i.hide(this.bluetoothFragment);
                i.hide(this.rgbFragment);
                i.hide(this.swcFragment);
                i.hide(this.dabFragment);
                i.hide(this.audioSettingFragment);
                i.commitAllowingStateLoss();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                this.titleBar.setSelfLayoutVisible(false);
            } else if (this.uiPage != 5) {
                switch (this.uiPage) {
                    case 6:
                        i.show(this.radioFragment);
                        i.hide(this.mainFragment);
                        i.hide(this.volumeFragment);
                        i.hide(this.eqFragment);
                        i.hide(this.usbFragment);
                        i.hide(this.settingsFragment);
                        i.hide(this.radioSettingsFragment);
                        i.hide(this.modeIconFragment);
                        i.hide(this.bluetoothFragment);
                        i.hide(this.rgbFragment);
                        i.hide(this.swcFragment);
                        i.hide(this.dabFragment);
                        i.hide(this.audioSettingFragment);
                        i.commitAllowingStateLoss();
                        if (this.oldPage == 2) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            this.titleBar.setSelfLayoutVisible(true);
                        }
                        this.radioFragment.refresh();
                        break;
                    case 7:
                        i.show(this.usbFragment);
                        i.hide(this.mainFragment);
                        i.hide(this.volumeFragment);
                        i.hide(this.eqFragment);
                        i.hide(this.radioFragment);
                        i.hide(this.settingsFragment);
                        i.hide(this.radioSettingsFragment);
                        i.hide(this.modeIconFragment);
                        i.hide(this.bluetoothFragment);
                        i.hide(this.rgbFragment);
                        i.hide(this.swcFragment);
                        i.hide(this.dabFragment);
                        i.hide(this.audioSettingFragment);
                        i.commitAllowingStateLoss();
                        if (this.oldPage == 2) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            this.titleBar.setSelfLayoutVisible(true);
                        }
                        this.usbFragment.reset();
                        break;
                    case 8:
                        i.show(this.settingsFragment);
                        i.hide(this.mainFragment);
                        i.hide(this.volumeFragment);
                        i.hide(this.eqFragment);
                        i.hide(this.radioFragment);
                        i.hide(this.radioSettingsFragment);
                        i.hide(this.usbFragment);
                        i.hide(this.modeIconFragment);
                        i.hide(this.bluetoothFragment);
                        i.hide(this.rgbFragment);
                        i.hide(this.swcFragment);
                        i.hide(this.dabFragment);
                        i.hide(this.audioSettingFragment);
                        i.commitAllowingStateLoss();
                        if (this.oldPage == 2) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            this.titleBar.setSelfLayoutVisible(true);
                        }
                        this.settingsFragment.refreshItems();
                        break;
                    case 9:
                        i.show(this.radioSettingsFragment);
                        i.hide(this.mainFragment);
                        i.hide(this.volumeFragment);
                        i.hide(this.eqFragment);
                        i.hide(this.radioFragment);
                        i.hide(this.settingsFragment);
                        i.hide(this.usbFragment);
                        i.hide(this.modeIconFragment);
                        i.hide(this.bluetoothFragment);
                        i.hide(this.rgbFragment);
                        i.hide(this.swcFragment);
                        i.hide(this.dabFragment);
                        i.hide(this.audioSettingFragment);
                        i.commitAllowingStateLoss();
                        if (this.oldPage == 2) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            this.titleBar.setSelfLayoutVisible(true);
                        }
                        this.radioSettingsFragment.refresh();
                        break;
                    case 10:
                        i.show(this.modeIconFragment);
                        i.hide(this.mainFragment);
                        i.hide(this.volumeFragment);
                        i.hide(this.eqFragment);
                        i.hide(this.radioFragment);
                        i.hide(this.usbFragment);
                        i.hide(this.settingsFragment);
                        i.hide(this.radioSettingsFragment);
                        i.hide(this.bluetoothFragment);
                        i.hide(this.rgbFragment);
                        i.hide(this.swcFragment);
                        i.hide(this.dabFragment);
                        i.hide(this.audioSettingFragment);
                        i.commitAllowingStateLoss();
                        if (this.oldPage == 2) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            this.titleBar.setSelfLayoutVisible(true);
                        }
                        // auxMode must be set before this switch so the icon matches the selected
                        // input.
                        this.modeIconFragment.showMode(this.auxMode);
                        break;
                    case 11:
                        i.show(this.bluetoothFragment);
                        i.hide(this.mainFragment);
                        i.hide(this.volumeFragment);
                        i.hide(this.eqFragment);
                        i.hide(this.radioFragment);
                        i.hide(this.usbFragment);
                        i.hide(this.settingsFragment);
                        i.hide(this.radioSettingsFragment);
                        i.hide(this.modeIconFragment);
                        i.hide(this.rgbFragment);
                        i.hide(this.swcFragment);
                        i.hide(this.dabFragment);
                        i.hide(this.audioSettingFragment);
                        i.commitAllowingStateLoss();
                        if (this.oldPage == 2) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            this.titleBar.setSelfLayoutVisible(true);
                        }
                        this.bluetoothFragment.updateConnectionState();
                        break;
                    case 12:
                        i.show(this.rgbFragment);
                        i.hide(this.mainFragment);
                        i.hide(this.volumeFragment);
                        i.hide(this.eqFragment);
                        i.hide(this.radioFragment);
                        i.hide(this.usbFragment);
                        i.hide(this.settingsFragment);
                        i.hide(this.radioSettingsFragment);
                        i.hide(this.modeIconFragment);
                        i.hide(this.bluetoothFragment);
                        i.hide(this.swcFragment);
                        i.hide(this.dabFragment);
                        i.hide(this.audioSettingFragment);
                        i.commitAllowingStateLoss();
                        if (this.oldPage == 2) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            this.titleBar.setSelfLayoutVisible(true);
                        }
                        this.rgbFragment.updateModeState();
                        break;
                    case 13:
                        i.show(this.swcFragment);
                        i.hide(this.mainFragment);
                        i.hide(this.volumeFragment);
                        i.hide(this.eqFragment);
                        i.hide(this.radioFragment);
                        i.hide(this.usbFragment);
                        i.hide(this.settingsFragment);
                        i.hide(this.radioSettingsFragment);
                        i.hide(this.modeIconFragment);
                        i.hide(this.bluetoothFragment);
                        i.hide(this.rgbFragment);
                        i.hide(this.dabFragment);
                        i.hide(this.audioSettingFragment);
                        i.commitAllowingStateLoss();
                        if (this.oldPage == 2) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            this.titleBar.setSelfLayoutVisible(true);
                        }
                        this.swcFragment.updateSwitchMode();
                        break;
                    case 14:
                        i.show(this.dabFragment);
                        i.hide(this.mainFragment);
                        i.hide(this.volumeFragment);
                        i.hide(this.eqFragment);
                        i.hide(this.radioFragment);
                        i.hide(this.usbFragment);
                        i.hide(this.settingsFragment);
                        i.hide(this.radioSettingsFragment);
                        i.hide(this.modeIconFragment);
                        i.hide(this.bluetoothFragment);
                        i.hide(this.rgbFragment);
                        i.hide(this.swcFragment);
                        i.hide(this.audioSettingFragment);
                        i.commitAllowingStateLoss();
                        if (this.oldPage == 2) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            this.titleBar.setSelfLayoutVisible(true);
                        }
                        this.dabFragment.refreshDisplay();
                        break;
                    case 15:
                        i.show(this.audioSettingFragment);
                        i.hide(this.mainFragment);
                        i.hide(this.volumeFragment);
                        i.hide(this.eqFragment);
                        i.hide(this.radioFragment);
                        i.hide(this.usbFragment);
                        i.hide(this.settingsFragment);
                        i.hide(this.radioSettingsFragment);
                        i.hide(this.modeIconFragment);
                        i.hide(this.bluetoothFragment);
                        i.hide(this.rgbFragment);
                        i.hide(this.swcFragment);
                        i.hide(this.dabFragment);
                        i.commitAllowingStateLoss();
                        if (this.oldPage == 2) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            this.titleBar.setSelfLayoutVisible(true);
                        }
                        this.audioSettingFragment.refreshTabs();
                        break;
                    default:
                        break;
                }
            } else {
                // Volume page (5); built like the other cases and refreshed through
                // updateVisibility.
                i.show(this.volumeFragment);
                i.hide(this.mainFragment);
                i.hide(this.eqFragment);
                i.hide(this.radioFragment);
                i.hide(this.usbFragment);
                i.hide(this.settingsFragment);
                i.hide(this.radioSettingsFragment);
                i.hide(this.modeIconFragment);
                i.hide(this.bluetoothFragment);
                i.hide(this.rgbFragment);
                i.hide(this.swcFragment);
                i.hide(this.dabFragment);
                i.hide(this.audioSettingFragment);
                i.commitAllowingStateLoss();
                if (this.oldPage == 2) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    this.titleBar.setSelfLayoutVisible(true);
                }
                this.volumeFragment.updateVisibility();
            }
            // The volume shortcut in the title bar is hidden while the volume page itself is open.
            // Without a connected device the title bar is not touched here.
            if (this.deviceConnected) {
                if (this.uiPage == 5) {
                    this.titleBar.setPageVolVisible(false);
                } else {
                    this.titleBar.setPageVolVisible(true);
                }
            }
            // History for back: opening the volume page records the page it was opened from. The
            // audio page records its origin unless that was volume or EQ, both of which return to
            // audio themselves. Example: radio 6 to audio 15 sets pageBeforeAudio 6.
            if (this.uiPage == 5) {
                this.pageBeforeVolume = this.oldPage;
            } else if (this.uiPage == 15) {
                if (this.oldPage != 5 && this.oldPage != 2) {
                    this.pageBeforeAudio = this.oldPage;
                }
            }
            // Recorded last, after all uses of the old value above.
            this.oldPage = this.uiPage;
        } else if (this.uiPage == 0) {
            i.show(this.mainFragment);
            i.hide(this.eqFragment);
            i.hide(this.volumeFragment);
            i.hide(this.radioFragment);
            i.hide(this.usbFragment);
            i.hide(this.settingsFragment);
            i.hide(this.radioSettingsFragment);
            i.hide(this.modeIconFragment);
            i.hide(this.bluetoothFragment);
            i.hide(this.rgbFragment);
            i.hide(this.swcFragment);
            i.hide(this.dabFragment);
            i.hide(this.audioSettingFragment);
            i.commitAllowingStateLoss();
        }
    }

    /**
     * Used only for device type 164 when the device itself opens a tab of the audio page. The tab
     * is selected after switchUI has shown and refreshed the page; entry 10 is highlighted on the
     * grid.
     */
    private void enterAudioPage(int audioChannel) {
        if (AppState.getInstance().getDeviceType() == 164) {
            mainFragment.selectEntry(10);
            uiPage = 15;
            switchUI();
            audioSettingFragment.setSelectedTab(audioChannel);
        }
    }


    /**
     * Grid entries map to device modes and pages. Most entries send the matching mode command and
     * open the page at once, without waiting for the device's reply; when that reply comes back,
     * switchMode selects the same page again. Entry 8 opens the map instead of a page, and entry
     * 10 opens audio settings without sending a command.
     */
    MainEntryListener mainEntryListener = new MainEntryListener() {
        @Override
        public void onEntrySelected(int entry) {
            AppLog.log("MainActivity", "onMainEntrySwitch: " + entry);
            if (ignoreEvents) {
                return;
            }
            switch (entry) {
                case 0:
                    BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_RADIO, null));
                    uiPage = 6;
                    break;
                case 1:
                    BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_BT, null));
                    uiPage = 11;
                    break;
                case 2:
                    BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_USB, null));
                    uiPage = 7;
                    break;
                case 3:
                    // SD (3) and disc (5) share the USB player page, 7.
                    BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_SD, null));
                    uiPage = 7;
                    break;
                case 4:
                    BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_AUX_IN, null));
                    uiPage = 10;
                    auxMode = 0;
                    break;
                case 5:
                    BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_DISC, null));
                    uiPage = 7;
                    break;
                case 6:
                    BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_DAB, null));
                    uiPage = 14;
                    break;
                case 7:
                    if (AppState.getInstance().getDeviceType() == 164) {
                        BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_UI_RGB, null));
                    }
                    uiPage = 12;
                    break;
                // uiPage is unchanged here, so the switchUI call below does not change the page.
                case 8:
                    openLocation();
                    break;
                case 9:
                    if (AppState.getInstance().getDeviceType() == 164) {
                        BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_UI_SWC, null));
                    }
                    uiPage = 13;
                    break;
                case 10:
                    if (!ignoreEvents) {
                        if (AppState.getInstance().getDeviceType() == 164) {
                            audioSettingFragment.syncTab();
                        }
                        uiPage = 15;
                    }
                    break;
                case 11:
                    if (AppState.getInstance().getDeviceType() == 164) {
                        BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_UI_SETTING, null));
                    }
                    uiPage = 8;
                    break;
                case 12:
                    BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_OPT, null));
                    uiPage = 10;
                    auxMode = 1;
                    break;
                case 13:
                    BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_COX, null));
                    uiPage = 10;
                    auxMode = 2;
                    break;
                case 14:
                    BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_ANDROID_HIGH, null));
                    uiPage = 10;
                    auxMode = 3;
                    break;
            }
            // The entry is highlighted after the page switch, including entries whose command the
            // device may reject.
            switchUI();
            mainFragment.selectEntry(entry);
        }

        // Tab 2 opens the EQ page; tabs 1, 3 and 4 open the audio page on that tab. The tab is
        // selected before switchUI so the refresh inside switchUI draws the right tab.
        @Override
        public void onPageSelected(int tab) {
            if (ignoreEvents) {
                return;
            }
            // Tab 2 opens the EQ page; tabs 1, 3 and 4 open the audio page on that tab.
            if (tab != 2) {
                audioSettingFragment.setSelectedTab(tab);
            }
            uiPage = tab == 2 ? 2 : 15;
            switchUI();
        }
    };
    /**
     * The radio page's settings action opens radio settings; back from there returns to radio.
     */
    RadioActionListener radioActionListener = new RadioActionListener() {
        @Override
        public void onRadioSettings() {
            uiPage = 9;
            switchUI();
        }
    };
    /**
     * The USB player's sound button opens the audio page; pageBeforeAudio records the player page.
     */
    SoundToggleListener soundToggleListener = new SoundToggleListener() {
        @Override
        public void onSoundToggle() {
            uiPage = 15;
            switchUI();
        }
    };
    AudioPageListener btSoundListener = new AudioPageListener() {
        @Override
        public void onAudioPage() {
            uiPage = 15;
            switchUI();
        }
    };
    /**
     * Back from the EQ page takes the same path as the back key, which leads to the audio page.
     */
    NavigationListener navigationListener = new NavigationListener() {
        @Override
        public void onBack() {
            handleBack();
        }
    };
    /**
     * For device type 164 each page change inside audio settings is reported to the device: the EQ
     * tab sends UI_EQ and opens page 2; tab 1 sends UI_POSITION, tab 3 UI_XOVER and tab 4
     * UI_AUDIO. Other tabs send nothing.
     */
    EqPageListener eqPageListener = new EqPageListener() {
        @Override
        public void onEqTabSelected() {
            if (AppState.getInstance().getDeviceType() == 164) {
                BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_UI_EQ, null));
            }
            uiPage = 2;
            switchUI();
        }

        @Override
        public void onTabSelected(int tab) {
            if (AppState.getInstance().getDeviceType() == 164) {
                if (tab == 1) {
                    BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_UI_POSITION, null));
                } else if (tab == 3) {
                    BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_UI_XOVER, null));
                } else if (tab != 4) {
                } else {
                    BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_UI_AUDIO, null));
                }
            }
        }
    };
    // 蓝牙服务回调
    BTServiceListener btCallback = new BTServiceListener() {
        // The service gave up the connection: the user is told, the UI falls back to main with the
        // grid hidden, and the loading dialog closes.
        @Override
        public void onConnectFailed() {
            AppLog.log("MainActivity", "设备连接失败!");
            toastHelper.show(getResources().getString(com.zcm.zcm_application.R.string.dev_connect_fail));
            setDeviceConnected(false);
            dismissLoading();
        }

        @Override
        public void onConnectProgress(int percent) {
            updateLoadingProgress(percent);
        }

        // The link is open but the device is not yet counted as connected. INIT asks it to start
        // sending, and onDataReceived marks the connection up when the first DISPLAY frame
        // arrives. The timer started here also ends the attempt if no such frame comes within
        // about 10 seconds.
        @Override
        public void onConnected() {
            AppLog.log("MainActivity", "设备连接成功!");
            BluetoothController.getInstance().send(CommandBuilder.build(MessageType2.MSG_SYS_INIT, null));
            onDeviceReady();
        }

        @Override
        public void onConnecting() {
            AppLog.log("MainActivity", "设备连接中...");
            toastHelper.show(getResources().getString(com.zcm.zcm_application.R.string.dev_connecting));
        }

        @Override
        public void onDataRaw(byte[] data) {
        }

        @Override
        public void onIdle() {
        }

        @Override
        public void onPairing() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onPowerChanged(boolean on) {
        }

        // Stops the tick loop after its current sleep and re-enables the listeners guarded by
        // ignoreEvents.
        @Override
        public void onReady() {
            stopTimerThread();
            ignoreEvents = false;
        }

        // The scan finished without finding the saved device, so the user is offered the device
        // picker.
        @Override
        public void onScanOver() {
            AppLog.log("MainActivity", "onBTScanOver");
            toastHelper.show(getResources().getString(com.zcm.zcm_application.R.string.no_match_device));
            dismissLoading();
            showSearchDialog();
        }

        // Each scan result is compared with the saved address; the first match stops the scan and
        // connects to it. Results for other devices are only logged.
        @Override
        public void onScanUpdate(String address) {
            AppLog.log("MainActivity", "onBTScanUpdate: " + address);
            if (btConnector.getSavedAddress().equals(address)) {
                btService.stopScan();
                startBtService(address);
            }
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onStatusCode(int code) {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onPlayStart() {

        }
    };

    /**
     * Choosing a device in the dialog connects to it and saves it as the device to look for next
     * time.
     */
    DeviceSearchListener deviceSearchListener = new DeviceSearchListener() {
        @Override
        public void onDeviceSelected(String deviceAddress) {
            startBtService(deviceAddress);
            dismissSearchDialog();
        }

        // Opens the system location settings; request code 2 is ignored by
        // btConnector.onActivityResult, which only handles code 1.
        @Override
        public void onLocationRequested() {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 2);
        }
    };

    MessageCallback messageCallback = new MessageCallback() {
        @Override
        public void onResult(int clickedIndex, boolean confirmed) {
            dismissMessage();
            // Only a confirmed exit prompt (index 0) finishes the activity; any other answer just
            // closes the dialog.
            if (clickedIndex == 0 && confirmed) {
                finish();
            }

        }
    };

    /**
     * One tick, about every 200 ms on the UI thread. It counts the connect timeout, then sends
     * each AppState value whose flag is set. Each flag is cleared before its send, so a change
     * made while sending sets it again and goes out on the next tick; several slider moves within
     * one tick produce one command with the latest value.
     */
    private void onTimerTick() {
        // 连接超时处理
        if (searching) {
            connectRetries++;

            // 50 ticks of 200 ms is about 10 seconds without a DISPLAY frame; the attempt is then
            // dropped as a failed connection.
            if (connectRetries >= 50) {
                connectRetries = 0;
                searching = false;
                btService.disconnect();
                toastHelper.show(getResources().getString(com.zcm.zcm_application.R.string.dev_connect_fail));
                setDeviceConnected(false);
                dismissLoading();
            }
        }

        // 同步音源 / 波段
        if (AppState.getInstance().needChannelSync) {

            // Channel and band are read from AppState's current state at send time, not when the
            // flag was raised.
            AppState.getInstance().needChannelSync = false;
            BluetoothController.getInstance().send(CommandBuilder.buildChannel(AppState.getInstance().getState().getChannel()));
        }
        if (AppState.getInstance().needBandSync) {
            AppState.getInstance().needBandSync = false;
            BluetoothController.getInstance().send(CommandBuilder.buildBand(AppState.getInstance().getState().getBand()));
        }

        // 同步EQ
        if (AppState.getInstance().needEqSync) {
            AppState.getInstance().needEqSync = false;
            BluetoothController.getInstance().send(CommandBuilder.buildEq(AppState.getInstance().getState().getEqValue()));
        }

        // 同步音量
        if (AppState.getInstance().needVolumeSync) {
            // Main volume, bass, mid and treble share buildVolume and differ only in the message
            // type passed.
            AppState.getInstance().needVolumeSync = false;
            BluetoothController.getInstance().send(CommandBuilder.buildVolume(MessageType2.MSG_SETTING_VOL, AppState.getInstance().mainVolume));
        }

        // Sub volume and the three tone bands of the volume and effects pages
        if (AppState.getInstance().subVolumeChanged) {
            // Sub volume uses its own builder; the three tone bands below come from the
            // equaliser's first, second and third band.
            AppState.getInstance().subVolumeChanged = false;
            BluetoothController.getInstance().send(CommandBuilder.buildSubVolume(AppState.getInstance().subVolume));
        }
        if (AppState.getInstance().firstBandChanged) {
            AppState.getInstance().firstBandChanged = false;
            BluetoothController.getInstance().send(CommandBuilder.buildVolume(MessageType2.MSG_SETTING_BASS, AppState.getInstance().getEqualizer().getFirstBand()));
        }
        if (AppState.getInstance().secondBandChanged) {
            AppState.getInstance().secondBandChanged = false;
            BluetoothController.getInstance().send(CommandBuilder.buildVolume(MessageType2.MSG_SETTING_MID, AppState.getInstance().getEqualizer().getSecondBand()));
        }
        if (AppState.getInstance().thirdBandChanged) {
            AppState.getInstance().thirdBandChanged = false;
            BluetoothController.getInstance().send(CommandBuilder.buildVolume(MessageType2.MSG_SETTING_TRE, AppState.getInstance().getEqualizer().getThirdBand()));
        }

        // 同步响度
        if (AppState.getInstance().needLoudnessSync) {
            AppState.getInstance().needLoudnessSync = false;
            BluetoothController.getInstance().send(CommandBuilder.buildLoudness(AppState.getInstance().loudness));
        }

        // 两工作模式轮流同步
        toggleFlag = !toggleFlag;
        // Balance and fade from the delay pad take alternate ticks. Each is sent at most every
        // 400 ms, and never both in the same tick.
        if (toggleFlag) {
            if (AppState.getPlayerState().balanceChanged) {
                AppState.getPlayerState().balanceChanged = false;
                BluetoothController.getInstance().send(CommandBuilder.balanceCommand(AppState.getPlayerState().balance));
            }
        } else {
            if (AppState.getPlayerState().fadeChanged) {
                AppState.getPlayerState().fadeChanged = false;
                BluetoothController.getInstance().send(CommandBuilder.fadeCommand(AppState.getPlayerState().fade));
            }
        }

        // 每1秒刷新一次蓝牙页面
        syncCounter++;
        // Five ticks of 200 ms give the once-per-second refresh named above; it only acts while
        // the Bluetooth page is open.
        if (syncCounter >= 5) {
            syncCounter = 0;
            if (uiPage == 11) {
                bluetoothFragment.updateConnectionState();
            }
        }
    }

    /**
     * The flag check keeps a second loop from starting while one runs. A new Thread object is made
     * each time because a finished Thread cannot be started again.
     */
    private void startTimerThread() {
        if (!timerRunning) {
            AppLog.log("MainActivity", "timerReadThreadStart");
            timerRunning = true;
            timerThread = new TimerThread();
            timerThread.start();
        }
    }

    /**
     * Only clears the flag; the running thread leaves its loop after its current 200 ms sleep.
     */
    private void stopTimerThread() {
        AppLog.log("MainActivity", "timerReadThreadStop");
        timerRunning = false;
    }

    /**
     * Groups the service binding, Bluetooth enabling and scanning, and the saved device address,
     * which is stored in the "app_data" preferences under "bt_address".
     */
    private class BtConnector {
        private Context context;
        /**
         * On bind, the service is stored and given the activity's callback, then handed to the
         * main, audio, EQ and volume pages before any page is refreshed, so those refreshes can
         * read from it. initDefaults seeds the service's parameter table first, and switchUI runs
         * last to hide every page but main.
         */
        private ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                BTService.LocalBinder binder = (BTService.LocalBinder) iBinder;
                btService = binder.getService();
                btService.setCallback(btCallback);
                mainFragment.setBtService(btService);
                audioSettingFragment.setBtService(btService);
                eqFragment.setService(btService);
                volumeFragment.setBtService(btService);
                AppLog.log("MainActivity", "Service: " + btService.toString());
                initDefaults();
                updateEntries();
                mainFragment.refreshEntryStates();
                eqFragment.refreshEq();
                volumeFragment.updateVisibility();
                audioSettingFragment.refreshTabs();
                radioFragment.refresh();
                usbFragment.reset();
                settingsFragment.refreshItems();
                radioSettingsFragment.refresh();
                switchUI();
            }

            // Android calls this when the service's process ends unexpectedly, not on
            // unbindService.
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                AppLog.log("MainActivity", "onServiceDisconnected Service: " + btService.toString());
                btService = null;
            }
        };

        public BtConnector(Context context) {
            this.context = context;
        }

        /**
         * No adapter means the hardware is missing; a disabled adapter triggers the system enable
         * request with request code 1, handled in onActivityResult; an enabled adapter scans
         * straight away.
         */
        private void enableBluetooth() {
            BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
            if (adapter == null) {
                MainActivity.this.toastHelper.show(MainActivity.this.getResources().getString(com.zcm.zcm_application.R.string.bt_useless));
            } else if (!adapter.isEnabled()) {
                MainActivity.this.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
            } else {
                startScan();
                MainActivity.this.toastHelper.show(MainActivity.this.getResources().getString(com.zcm.zcm_application.R.string.bt_opened));

            }
        }

        /**
         * Result of the Bluetooth enable request: OK scans, cancel shows a failure toast, any
         * other result code does nothing.
         */
        private void onActivityResult(int requestCode, int resultCode, Intent intent) {
            if (requestCode != 1) {
                return;
            }
            if (resultCode == RESULT_OK) {
                startScan();
                toastHelper.show(getResources().getString(com.zcm.zcm_application.R.string.bt_open_successful));
            } else if (resultCode != RESULT_CANCELED) {
            } else {
                toastHelper.show(getResources().getString(com.zcm.zcm_application.R.string.bt_open_fail));
            }
        }

        /**
         * With no saved address the user must pick a device from the dialog; otherwise the service
         * scans and onScanUpdate or onScanOver ends the search, with the loading dialog shown
         * meanwhile.
         */
        private void startScan() {
            if (getSavedAddress().equals("00:00:00:00:00:00")) {
                MainActivity.this.showSearchDialog();
            } else {
                MainActivity.this.btService.startScan();
                MainActivity.this.showLoading(MainActivity.this.getResources().getString(com.zcm.zcm_application.R.string.device_searching));
            }
        }

        public void saveAddress(String address) {
            PrefsUtil.put(this.context, "app_data", "bt_address", address);
        }

        /**
         * The value returned when no address is stored is the one startScan checks to open the
         * picker.
         */
        public String getSavedAddress() {
            return (String) PrefsUtil.get(this.context, "app_data", "bt_address", "00:00:00:00:00:00");
        }

        /**
         * Called once from onCreate; onServiceConnected runs later on the main thread, after the
         * pages have been added.
         */
        public void bind() {
            Intent intent = new Intent(context, BTService.class);
            // Binding creates the service if it is not running.
            MainActivity.this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }

        public void unbind() {
            MainActivity.this.unbindService(this.serviceConnection);
        }
    }

    /**
     * Opens the phone's current position in a map app. It picks the best enabled provider for
     * coarse, low-power positioning and needs either fine or coarse location permission. A last
     * known fix opens at once; otherwise one listener waits for a fix. Errors, such as no enabled
     * provider leaving provider null, are caught and printed.
     */
    public void openLocation() {
        // 获取系统的定位服务
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        //条件过滤器
        Criteria criteria = new Criteria();
        //精度服务
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        //获取位置的信息,是否需要返回:海拔的信息
        criteria.setAltitudeRequired(false);
        //获取位置的信息:对周边方向的记录
        criteria.setBearingRequired(false);
        //获取位置的信息:费用,有可能是流量
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        //自动获取最好的定位方式
        String provider = locationManager.getBestProvider(criteria, true);
        //判断当前权限是否可用
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Either permission is enough; only when both are missing does the method log and
            // return.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //没有授权
                AppLog.log(null, "没有权限");
                return;
            }
        }
        try {
            // Uses the cached fix, so the map opens without waiting for a new one when the
            // provider has any fix.
            Location location = locationManager.getLastKnownLocation(provider);
            if (location == null) {
                // One listener at a time: a new tap replaces the one still waiting, and onDestroy
                // removes it.
                if (locationListener != null) {
                    locationManager.removeUpdates(locationListener);
                }
                //更新位置的监听器
                locationManager.requestLocationUpdates(provider, 5000, 10, locationListener = new LocationListener() {
                    // The first fix opens the map and removes this listener, so at most one map is
                    // opened per request. Updates were asked for at 5000 ms and 10 m minimums.
                    @Override
                    public void onLocationChanged(Location location) {
                        //把经度纬度坐标转换为Uri
                        Uri locationUri = Uri.parse("geo:" + location.getLatitude() + "," + location.getLongitude());
                        // The geo URI carries latitude then longitude; a fix at 48.1, 11.5 gives
                        // "geo:48.1,11.5".
                        Intent intent = new Intent(Intent.ACTION_VIEW, locationUri);
                        startActivity(intent);
                        //移除位置的监听器
                        locationManager.removeUpdates(this);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                });
            } else {
                //把经度纬度坐标转换为Uri
                Uri locationUri = Uri.parse("geo:" + location.getLatitude() + "," + location.getLongitude());
                Intent intent = new Intent(Intent.ACTION_VIEW, locationUri);
                startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces the ticks for onTimerTick. It never touches the UI itself and only posts message 0
     * to the handler, which runs the work on the UI thread.
     */
    private class TimerThread extends Thread {

        @Override
        public void run() {
            super.run();
            while (timerRunning) {
                postMessage(0);
                try {
                    // The 200 ms sleep sets the tick rate on which the 10 second timeout, the
                    // balance and fade turns and the once-per-second refresh depend.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            AppLog.log("MainActivity", "TimerReadThread Over!");
        }
    }

    /**
     * Results are passed to btConnector, which acts only on request code 1.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.btConnector.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * In landscape only the EQ page is redrawn. In portrait the grid is relaid at once and entries
     * are re-evaluated after 600 ms, which recomputes and relays the grid again.
     */
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // In landscape the EQ page is redrawn after
        // 200 ms. In portrait the layout is refreshed at once and the entries are recomputed after
        // 600 ms.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppLog.log("MainActivity", "APP横屏处理");
            if (this.uiPage == 2) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.eqFragment.refreshEq();
                    }
                }, 200);
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppLog.log("MainActivity", "APP竖屏处理");

            // Reflows the main grid's entries for the new width.
            this.mainFragment.relayoutGrid();
            handler.postDelayed(new Runnable() {
                public void run() {
                    MainActivity.this.updateEntries();
                }
            }, 600);
        }
    }

    /**
     * Builds every page and connects its listener, adds all pages in one transaction, then binds
     * the service and registers the frame listener. Pages must exist before binding because
     * onServiceConnected uses them.
     */
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(com.zcm.zcm_application.R.layout.activity_main);
        AppLog.log("MainActivity", "onCreate");
        // 在应用启动时设置强制横屏为竖屏
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            AppLog.log("MainActivity", "APP横屏!");
            // Forces portrait at start; only the EQ page switches to landscape later.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // 始终隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // 创建界面
        titleBar = new TitleBarFragment();
        titleBar.setActionListener(titleBarListener);
        mainFragment = new MainFragment();
        mainFragment.setListener(mainEntryListener);
        eqFragment = new EqFragment();
        eqFragment.setNavigationListener(navigationListener);
        volumeFragment = new VolumeFragment();
        radioFragment = new RadioFragment();
        radioFragment.setListener(radioActionListener);
        usbFragment = new UsbPlayerFragment();
        usbFragment.setSoundListener(soundToggleListener);
        settingsFragment = new SettingsFragment();
        radioSettingsFragment = new RadioSettingsFragment();
        modeIconFragment = new ModeIconFragment();
        bluetoothFragment = new BluetoothPlayerFragment();
        bluetoothFragment.setSoundListener(btSoundListener);
        swcFragment = new SwcFragment();
        dabFragment = new DabFragment();
        rgbFragment = new RgbFragment();
        audioSettingFragment = new AudioSettingFragment();
        audioSettingFragment.setController(eqPageListener);
        // Every page except the title bar, main and EQ is added hidden; EQ stays visible until the
        // first switchUI call from onServiceConnected hides it.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(com.zcm.zcm_application.R.id.layout_titlebar, this.titleBar);
        transaction.add(com.zcm.zcm_application.R.id.layout_main, this.mainFragment);
        transaction.add(com.zcm.zcm_application.R.id.layout_eq, this.eqFragment);
        transaction.add(com.zcm.zcm_application.R.id.layout_vol_all, this.volumeFragment);
        transaction.hide(this.volumeFragment);

        transaction.add(com.zcm.zcm_application.R.id.layout_radio, this.radioFragment);
        transaction.hide(this.radioFragment);
        transaction.add(com.zcm.zcm_application.R.id.layout_usb, this.usbFragment);
        transaction.hide(this.usbFragment);
        transaction.add(com.zcm.zcm_application.R.id.layout_settings, this.settingsFragment);
        transaction.hide(this.settingsFragment);
        transaction.add(com.zcm.zcm_application.R.id.layout_radio_settings, this.radioSettingsFragment);
        transaction.hide(this.radioSettingsFragment);
        transaction.add(com.zcm.zcm_application.R.id.layout_aux, this.modeIconFragment);
        transaction.hide(this.modeIconFragment);
        transaction.add(com.zcm.zcm_application.R.id.layout_bt, this.bluetoothFragment);
        transaction.hide(this.bluetoothFragment);
        transaction.add(com.zcm.zcm_application.R.id.layout_rgb, this.rgbFragment);
        transaction.hide(this.rgbFragment);
        transaction.add(com.zcm.zcm_application.R.id.layout_swi, this.swcFragment);
        transaction.hide(this.swcFragment);
        transaction.add(com.zcm.zcm_application.R.id.layout_dab, this.dabFragment);
        transaction.hide(this.dabFragment);
        transaction.add(com.zcm.zcm_application.R.id.layout_audio_setting, this.audioSettingFragment);
        transaction.hide(this.audioSettingFragment);
        // A plain commit is used here, since during onCreate the state has not been saved yet.
        transaction.commit();

        // 事件、蓝牙设置
        toastHelper = new ToastHelper(this);
        btConnector = new BtConnector(this);
        btConnector.bind();
        // permissionHelper stays null below API 23; releaseResources and showSearchDialog check
        // this before using it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionHelper = new PermissionHelper(this, permissionListener);
        }
        // Frames can arrive on a thread other than the UI thread, so each one is moved to the UI
        // thread before any page is touched.
        controller.setDataListener(new DataReceiveListener() {
            @Override
            public void onReceive(final CommandType commandType, final int[] rawData) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A frame posted just before the activity closed finds its pages gone.
                        if (isDestroyed()) {
                            return;
                        }
                        onDataReceived(commandType, rawData);
                    }
                });
            }
        });

        // 工具类初始化
        ActivityUtil.init(this);
    }

    /**
     * Resources are released before the superclass tears down the fragments.
     */
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    /**
     * Other keys keep their default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and routed through handleBack.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        handleBack();
        return true;
    }

    protected void onPause() {
        logPause();
        super.onPause();
    }

    /**
     * Logs each requested permission with its grant result; grantResults and permissions are
     * indexed together.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionHelper.REQUEST_CODE && grantResults != null && permissions != null) {
            for (int i = 0; i < grantResults.length; i++) {
                StringBuilder sb = new StringBuilder();
                sb.append(String.format("permissions[%d]: ", i));
                sb.append(permissions[i]);
                sb.append(String.format(" grantResults: %d", grantResults[i]));
                AppLog.log("MainActivity", sb.toString());
                if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    int grantResult = grantResults[i];
                }
            }
        }
    }

    /**
     * The superclass runs first so the pages are resumed before any EQ refresh is scheduled.
     */
    protected void onResume() {
        super.onResume();
        handleResume();
    }

    protected void onSaveInstanceState(Bundle bundle) {
    }

    protected void onStart() {
        super.onStart();
        logStart();
    }

    /**
     * The paused flag is set before the superclass stops the pages.
     */
    protected void onStop() {
        handleStop();
        super.onStop();
    }
    /**
     * Enables grid entries for the device type in AppState and relays the grid. Entries 5 and 6
     * are always disabled. Type 165 keeps only 12 to 14 of the listed entries and 169 only 13 and
     * 14. Other types turn 0 and 11 on and 12 to 14 off, then set 3, 7 and 9 per type. Entries 1,
     * 2, 4, 8 and 10 are not changed here.
     */
    public void updateEntries() {

        mainFragment.setEntryEnabled(5, false);
        mainFragment.setEntryEnabled(6, false);

        if (AppState.getInstance().getDeviceType() == 165) {
            mainFragment.setEntryEnabled(3, false);
            mainFragment.setEntryEnabled(7, false);
            mainFragment.setEntryEnabled(9, false);
            mainFragment.setEntryEnabled(0, false);
            mainFragment.setEntryEnabled(11, false);
            mainFragment.setEntryEnabled(12, true);
            mainFragment.setEntryEnabled(13, true);
            mainFragment.setEntryEnabled(14, true);

        } else if (AppState.getInstance().getDeviceType() != 169) {
            // Example for type 4: 0 and 11 on, 12 to 14 off, then 3, 7 and 9 off. Type 12 turns
            // off 7 and 9 and leaves 3 as it was.
            mainFragment.setEntryEnabled(0, true);
            mainFragment.setEntryEnabled(11, true);
            mainFragment.setEntryEnabled(12, false);
            mainFragment.setEntryEnabled(13, false);
            mainFragment.setEntryEnabled(14, false);
            int deviceType = AppState.getInstance().getDeviceType();
            switch (deviceType) {
                case 4:
                    mainFragment.setEntryEnabled(3, false);
                    mainFragment.setEntryEnabled(7, false);
                    mainFragment.setEntryEnabled(9, false);
                    mainFragment.relayoutGrid();
                    return;
                case 12:
                    mainFragment.setEntryEnabled(7, false);
                    mainFragment.setEntryEnabled(9, false);
                    mainFragment.relayoutGrid();
                    return;
                // These types turn 3 and 7 on and 9 off, then break to the grid relayout below
                // instead of returning.
                case 1:
                case 161:
                case 162:
                case 163:
                    mainFragment.setEntryEnabled(3, true);
                    mainFragment.setEntryEnabled(7, true);
                    mainFragment.setEntryEnabled(9, false);
                    break;
                case 167:
                case 168:
                    // For 167 and 168 only entry 3 depends on eqMode: off when eqMode is 0, on
                    // otherwise; 7 and 9 are on either way.
                    if (AppState.getInstance().eqMode == 0) {
                        mainFragment.setEntryEnabled(3, false);
                        mainFragment.setEntryEnabled(7, true);
                        mainFragment.setEntryEnabled(9, true);
                        mainFragment.relayoutGrid();
                        return;
                    }
                    mainFragment.setEntryEnabled(3, true);
                    mainFragment.setEntryEnabled(7, true);
                    mainFragment.setEntryEnabled(9, true);
                    mainFragment.relayoutGrid();
                    return;
                case 2:
                case 8:
                case 160:
                case 164:
                case 166:
                    mainFragment.setEntryEnabled(3, true);
                    mainFragment.setEntryEnabled(7, true);
                    mainFragment.setEntryEnabled(9, true);
                    mainFragment.relayoutGrid();
                    return;
                // Unknown types leave 3, 7 and 9 as they were.
                default:
                    mainFragment.relayoutGrid();
                    return;
            }
        } else {
            mainFragment.setEntryEnabled(3, false);
            mainFragment.setEntryEnabled(7, false);
            mainFragment.setEntryEnabled(9, false);
            mainFragment.setEntryEnabled(0, false);
            mainFragment.setEntryEnabled(11, false);
            mainFragment.setEntryEnabled(12, false);
            mainFragment.setEntryEnabled(13, true);
            mainFragment.setEntryEnabled(14, true);
        }
        mainFragment.relayoutGrid();
    }

    // 处理、应答蓝牙发来的常规报文
    public void onDataReceived(CommandType type, int[] rawData) {

        // A frame needs at least four entries: index 2 holds the command type code and index 3 the
        // payload length, with the payload starting at index 4. Shorter frames are dropped.
        if (rawData == null || rawData.length < 4) {
            return;
        }
        CommandType headerType = CommandType.fromCode(rawData[2] & 0xff);
        // The type in the frame must match the type the controller reported, or the frame is
        // dropped.
        if (headerType != type) {
            AppLog.log("MainActivity", "##################### dataRecv keyword != keyword_1 #############################");
            return;
        }

        int[] data = new int[256];
        // The copy length is the smallest of the declared length, the entries actually present
        // after the header and the 256-entry buffer. Example: 10 entries with length byte 20 gives
        // min(20, 6, 256) = 6; the rest of data stays 0, so parameters missing from a short frame
        // read as 0.
        int len = Math.min(rawData[3] & 0xFF, Math.min(rawData.length - 4, data.length));
        for (int i = 0; i < len; i++) {
            data[i] = rawData[i + 4] & 0xFF;
        }
        // The first payload byte is the message code that every check below compares against.
        int code = data[0];

        // APP回复获取APP版本
        if (code == MessageType2.MSG_APP_VER.getCode()) {
            // A version request stops the EQ page's service and answers with this app's version.
            eqFragment.stopService();
            controller.send(CommandBuilder.buildVersion());
        }

        // 收到DISPLAY类型报文，认为蓝牙连接成功
        if (type == CommandType.DISPLAY) {
            // The first DISPLAY frame is what counts as a successful connection: the timeout
            // stops, the grid shows, entries are recomputed for the device type and the loading
            // dialog closes.
            connectRetries = 0;
            searching = false;
            toastHelper.show(getResources().getString(com.zcm.zcm_application.R.string.dev_connect_ok));
            setDeviceConnected(true);
            updateEntries();
            mainFragment.refreshEntryStates();
            dismissLoading();
        } else {
            // 处理模式切换
            if (code >= MessageType2.MSG_SYS_IDLE.getCode() && code <= MessageType2.MSG_SYS_UI_AUDIO.getCode() && code != MessageType2.MSG_SYS_RGB.getCode() && type == CommandType.ORDER) {
                // Mode messages are ORDER frames whose code lies between SYS_IDLE and
                // SYS_UI_AUDIO, except SYS_RGB, which is handled as a page refresh below. ACC_1
                // switches mode whatever the frame type.
                switchMode(MessageType2.fromCode(data[0]));
            } else if (code == MessageType2.MSG_APP_ACC_1.getCode()) {
                switchMode(MessageType2.fromCode(data[0]));
            }
        }

        // 处理各个页面的收到的常规报文
        if (type == CommandType.ORDER) {
            // In ORDER frames the bytes after the code are parameters; the first matching code
            // range below decides which page is refreshed.
            int parameter1 = data[1];
            int parameter2 = data[2];
            if (code >= MessageType2.MSG_RADIO_M1.getCode() && code <= MessageType2.MSG_RCSP_RADIO_TP.getCode()) {
                AppLog.log("MainActivity", "Radio v1: " + code);
                radioFragment.refresh();
            } else if (code == MessageType2.MSG_SYS_RGB.getCode() || code == MessageType2.MSG_SETTING_ONE_LED.getCode()) {
                rgbFragment.updateModeState();

            } else if ((code >= MessageType2.MSG_SETTING_EQ_OFF.getCode() && code <= MessageType2.MSG_SETTING_EQ_USER.getCode()) || code == MessageType2.MSG_SETTING_EQ_BASS.getCode() || code == MessageType2.MSG_SETTING_EQ_COUNTRY.getCode()) {
                eqFragment.refreshViews();
                audioSettingFragment.refreshEfxValues();

            } else if ((code >= MessageType2.MSG_MUSIC_0.getCode() && code <= MessageType2.MSG_MUSIC_ID3_ALBUM.getCode()) || (code >= MessageType2.MSG_MUSIC_ID3_FILE_NAME_JL.getCode() && code <= MessageType2.MSG_MUSIC_ID3_ALBUM_JL.getCode())) {
                // Music metadata goes to the Bluetooth page only while Bluetooth is the current
                // mode; in every other mode the USB page receives it.
                if (currentMode == 11) {
                    bluetoothFragment.onMessage(type, MessageType2.fromCode(data[0]));
                } else {
                    usbFragment.onMessage(type, MessageType2.fromCode(data[0]));
                }
            } else if (code >= MessageType2.MSG_DAB_BAND.getCode() && code <= MessageType2.MSG_DAB_CURR_ID.getCode()) {
                dabFragment.refreshDisplay();
            } else if (code != MessageType2.MSG_APP_DSP.getCode()) {
                if (code == MessageType2.MSG_APP_SETTING.getCode()) {
                    // Settings messages split by parameter1: 0 to 6 refresh radio settings, 7 to
                    // 9, 12 and 13 refresh general settings, 14 falls through to the audio effects
                    // refresh, and other values change nothing.
                    switch (parameter1) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            radioSettingsFragment.refresh();
                            return;
                        case 7:
                        case 8:
                        case 9:
                        case 12:
                        case 13:
                            settingsFragment.refreshItems();
                            return;
                        case 14:
                            break;
                        default:
                            return;
                    }
                    audioSettingFragment.refreshEfx();
                } else if (code == MessageType2.MSG_APP_XOVER.getCode()) {
                    audioSettingFragment.refreshXoverSub();
                } else if (code == MessageType2.MSG_SETTING_TAUD_LF.getCode() || code == MessageType2.MSG_SETTING_TAUD_LR.getCode() || code == MessageType2.MSG_SETTING_TAUD_RF.getCode() || code == MessageType2.MSG_SETTING_TAUD_RR.getCode()) {
                    audioSettingFragment.refreshXover();
                } else if (code == MessageType2.MSG_APP_TABLET.getCode()) {
                    // Tablet messages refresh settings only for device type 164.
                    if (AppState.getInstance().getDeviceType() != 164) {
                        return;
                    }
                    settingsFragment.refreshItems();
                } else if (code == MessageType2.MSG_SETTING_BAL.getCode() || code == MessageType2.MSG_SETTING_FAD.getCode()) {
                    // Balance and fade changes switch the general tab to delay mode 1 before it is
                    // redrawn.
                    audioSettingFragment.selectDelayMode(1);
                    audioSettingFragment.refreshGeneral();
                } else if (code == MessageType2.MSG_SETTING_VOL.getCode() || code == MessageType2.MSG_SETTING_TRE.getCode() || code == MessageType2.MSG_SETTING_MID.getCode() || code == MessageType2.MSG_SETTING_BASS.getCode()) {
                    volumeFragment.updateVisibility();
                    audioSettingFragment.refreshEfx();
                } else if (code == MessageType2.MSG_APP_EQ_USER_40.getCode()) {
                    AppLog.log("MainActivity", "MSG_APP_EQ_USER_40 CH: " + parameter1);
                    if (AppState.getInstance().getDeviceType() == 161 || AppState.getInstance().getDeviceType() == 163 || AppState.getInstance().getDeviceType() == 167 || AppState.getInstance().getDeviceType() == 169) {
                        // The band mapping depends on the device type. 161, 163, 167 and 169 use
                        // mapChannel, 168 uses mapChannelAlt, and all others take the channel
                        // number as sent.
                        eqFragment.setSelectedBand(ChannelMap.mapChannel(parameter1));
                    } else if (AppState.getInstance().getDeviceType() == 168) {
                        eqFragment.setSelectedBand(ChannelMap.mapChannelAlt(parameter1));
                    } else {
                        eqFragment.setSelectedBand(parameter1);
                    }
                    eqFragment.refreshEq();
                } else if (code == MessageType2.MSG_RCSP_BT_CONNECT.getCode()) {
                    AppLog.log("MainActivity", "MSG_RCSP_BT_CONNECT: btFragment.updateUi");
                    bluetoothFragment.updateConnectionState();
                }
            } else {
                // DSP messages split by parameter1: 0, 4, 5, 10 and 26 refresh effects only; 9 and
                // 28 refresh effects and then the crossover; 6 to 8, 15, 18 to 20, 29 and 30
                // refresh only the crossover; 11 to 14 and 25 redraw the general tab; 16 updates
                // volume and effects.
                switch (parameter1) {
                    case 0:
                    case 4:
                    case 5:
                    case 9:
                    case 10:
                    case 26:
                    case 28:
                        audioSettingFragment.refreshEfx();
                        // Only 9 and 28 continue to the crossover refresh after the switch; the
                        // other effects indexes return here.
                        if (parameter1 != 9 && parameter1 != 28) {
                            return;
                        }
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 15:
                    case 18:
                    case 19:
                    case 20:
                    case 29:
                    case 30:
                        break;
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 25:
                        // These indexes select delay mode 0 of the general tab, and index 12 also
                        // reloads the delay dialog for track parameter2.
                        audioSettingFragment.selectDelayMode(0);
                        audioSettingFragment.refreshGeneral();
                        if (parameter1 == 12) {
                            audioSettingFragment.refreshDelayDialog(parameter2);
                            return;
                        }
                        return;
                    case 16:
                        volumeFragment.updateVisibility();
                        // For device types 161, 163, 168 and 169 index 16 also affects the
                        // crossover, so that tab is redrawn before effects.
                        if (AppState.getInstance().getDeviceType() == 161 || AppState.getInstance().getDeviceType() == 163 || AppState.getInstance().getDeviceType() == 169 || AppState.getInstance().getDeviceType() == 168) {
                            audioSettingFragment.refreshXover();
                            audioSettingFragment.refreshEfx();
                            return;
                        }
                        audioSettingFragment.refreshEfx();
                        return;
                    default:
                        return;
                }
                audioSettingFragment.refreshXover();
            }

        } else if (type == CommandType.SWC) {
            // SWC frames carry a result kind in the first byte: 1 read, 2 download, 3 delete, 4
            // switch mode; any other kind is ignored.
            int swcCode = data[0];
            if (swcCode != 1) {
                if (swcCode != 2) {
                    if (swcCode != 3) {
                        if (swcCode == 4) {
                            swcFragment.updateSwitchMode();
                            return;
                        }
                        return;
                    }
                    swcFragment.showDeleteResult();
                    return;
                }
                swcFragment.showDownloadResult();
                return;
            }
            swcFragment.showReadResult();
        }
    }

    // 切换模式
    public void switchMode(MessageType2 modeCode) {
        // Runs on the UI thread, since it is only called from onDataReceived. Input modes select
        // their grid entry, page and title text and set currentMode; UI_* messages, which only
        // device type 164 acts on, mirror a page the device opened. IDLE and ACC_1 end the
        // connection.
        AppLog.log("MainActivity", "MainActivity->switchMode->line577 order :" + modeCode);
        // IDLE first shows the main page, then disconnects 1000 ms later; IDLE then reaches the
        // default case below and returns.
        if (modeCode == MessageType2.MSG_SYS_IDLE) {
            uiPage = 0;
            switchUI();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    btService.disconnect();
                    toastHelper.show(getResources().getString(com.zcm.zcm_application.R.string.dev_disconnected));
                    titleBar.setDevConnected(false);
                    dismissLoading();
                }
            }, 1000);
        } else {
            // Any other mode re-enables the listeners guarded by ignoreEvents.
            ignoreEvents = false;
        }

        switch (modeCode) {
            case MSG_SYS_USB:
            case MSG_SYS_SD:
            case MSG_SYS_DISC:
                switch (modeCode) {
                    case MSG_SYS_USB:
                        mainFragment.selectEntry(2);
                        titleBar.setModeText(getResources().getString(com.zcm.zcm_application.R.string.main_entry_usb));
                        break;
                    case MSG_SYS_SD:
                        mainFragment.selectEntry(3);
                        titleBar.setModeText(getResources().getString(com.zcm.zcm_application.R.string.main_entry_sd));
                        break;
                    case MSG_SYS_DISC:
                        mainFragment.selectEntry(5);
                        titleBar.setModeText(getResources().getString(com.zcm.zcm_application.R.string.main_entry_disc));
                        break;
                }
                // USB, SD and disc share page 7 and differ only in the highlighted entry and the
                // title text.
                uiPage = 7;
                switchUI();
                currentMode = 7;
                return;

            case MSG_SYS_OPT:
            case MSG_SYS_COX:
            case MSG_SYS_ANDROID_HIGH:
            case MSG_SYS_AUX_IN:
                // All four aux-style inputs share entry 4 and page 10; auxMode is set before
                // switchUI so the page draws the right icon.
                mainFragment.selectEntry(4);
                uiPage = 10;
                switch (modeCode) {
                    case MSG_SYS_OPT:
                        auxMode = 1;
                        break;
                    case MSG_SYS_COX:
                        auxMode = 2;
                        break;
                    case MSG_SYS_ANDROID_HIGH:
                        auxMode = 3;
                        break;
                    default:
                        auxMode = 0;
                        break;
                }
                switchUI();

                switch (modeCode) {
                    case MSG_SYS_OPT:
                        titleBar.setModeText(getResources().getString(com.zcm.zcm_application.R.string.main_entry_opt));
                        break;
                    case MSG_SYS_COX:
                        titleBar.setModeText(getResources().getString(com.zcm.zcm_application.R.string.main_entry_cox));
                        break;
                    case MSG_SYS_ANDROID_HIGH:
                        titleBar.setModeText(getResources().getString(com.zcm.zcm_application.R.string.main_entry_high));
                        break;
                    default:
                        titleBar.setModeText(getResources().getString(com.zcm.zcm_application.R.string.main_entry_aux));
                        break;
                }

                currentMode = 10;
                return;

            case MSG_SYS_RADIO:
                mainFragment.selectEntry(0);
                uiPage = 6;
                switchUI();
                titleBar.setModeText(getResources().getString(com.zcm.zcm_application.R.string.main_entry_radio));
                currentMode = 6;
                return;

            case MSG_SYS_BT:
                mainFragment.selectEntry(1);
                uiPage = 11;
                switchUI();
                titleBar.setModeText(getResources().getString(com.zcm.zcm_application.R.string.main_entry_bt));
                currentMode = 11;
                return;

            case MSG_SYS_DAB:
                mainFragment.selectEntry(6);
                uiPage = 14;
                switchUI();
                titleBar.setModeText(getResources().getString(com.zcm.zcm_application.R.string.main_entry_dab));
                currentMode = 14;
                return;

            // Records page 12 and highlights entry 7 without calling switchUI; the page changes
            // when switchUI next runs.
            case MSG_SYS_RGB:
                mainFragment.selectEntry(7);
                uiPage = 12;
                return;

            case MSG_SYS_UI_RGB:

                // The UI_* cases only apply to device type 164; they set the page and break to the
                // switchUI call at the end.
                if (AppState.getInstance().getDeviceType() != 164) {
                    return;
                }
                mainFragment.selectEntry(7);
                uiPage = 12;
                break;

            case MSG_SYS_UI_SWC:

                if (AppState.getInstance().getDeviceType() != 164) {
                    return;
                }
                mainFragment.selectEntry(9);
                uiPage = 13;
                break;

            case MSG_SYS_UI_SETTING:

                if (AppState.getInstance().getDeviceType() != 164) {
                    return;
                }
                mainFragment.selectEntry(11);
                uiPage = 8;
                break;

            case MSG_SYS_UI_PRESET:
            case MSG_SYS_UI_EQ:

                if (AppState.getInstance().getDeviceType() != 164) {
                    return;
                }
                mainFragment.selectEntry(10);
                uiPage = 2;
                break;

            case MSG_SYS_UI_POSITION:
                if (AppState.getInstance().getDeviceType() != 164) {
                    return;
                }
                // Position, crossover and audio tabs open the audio page on tabs 1, 3 and 4;
                // enterAudioPage runs switchUI itself, so these cases return.
                enterAudioPage(1);

                return;

            case MSG_SYS_UI_XOVER:

                if (AppState.getInstance().getDeviceType() != 164) {
                    return;
                }
                enterAudioPage(3);

                return;

            case MSG_SYS_UI_AUDIO:

                if (AppState.getInstance().getDeviceType() != 164) {
                    return;
                }
                enterAudioPage(4);
                return;

            case MSG_SYS_UI_MAIN:
                if (AppState.getInstance().getDeviceType() != 164) {
                    return;
                }
                // If main was not already showing, switchUI then sends UI_MAIN back to the device,
                // since the type is 164.
                uiPage = 0;
                break;

            // ACC_1 disconnects at once, with no delay, and falls back to the main page through
            // setDeviceConnected.
            case MSG_APP_ACC_1:
                btService.disconnect();
                toastHelper.show(getResources().getString(com.zcm.zcm_application.R.string.dev_disconnected));
                setDeviceConnected(false);
                dismissLoading();
                return;

            default:
                return;
        }
        // Reached only by the UI_* cases that break out of the switch with uiPage already set.
        switchUI();
    }
}
