/*
 * Drives the main screen's USB connection from lifecycle events. ON_CREATE registers a receiver
 * for attach, detach and permission broadcasts and handles a scope that is already plugged in. On
 * attach, the code checks for the vendor interface, then either uses an existing permission or
 * asks for one; a granted permission starts connect. Connecting opens the IoAdapter and runs
 * DeviceScope.setupDevice on a daemon thread, reporting through onMessage. Detach and ON_DESTROY
 * stop the device flow, and the remembered device lets onMenuExit reconnect later.
 */
package com.brinodex.vds.launch

import adapter.IoAdapter
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.brinodex.vds.launch.model.RuntimeConfig
import com.brinodex.vds.launch.scope.DeviceScope
import com.brinodex.vds.launch.trigger.vm.TriggerVM
import com.brinodex.vds.launch.usb.UsbCallback
import com.brinodex.vds.launch.usb.UsbIoAdapter
import com.brinodex.vds.launch.usb.UsbViewModel
import com.carscope.scope.R
import result.DeviceFailure
import kotlin.concurrent.thread

/**
 * The USB side of the main screen: watches scope attach/detach and the permission answer through
 * UsbManager, keeps UsbViewModel and the UsbCallback informed, and connects an attached scope
 * through DeviceScope.setupDevice on a worker thread.
 */
class MainLifecycleObserver(
    private val activity: AppCompatActivity,
    private val owner: LifecycleOwner,
    private val callback: UsbCallback,
    private val onMessage: (String) -> Unit,
) : LifecycleEventObserver {
    private val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
    private val usbViewModel = ViewModelProvider(activity).get(UsbViewModel::class.java)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keeps the receiver from being registered twice, and from being unregistered when it was
     * never registered, which Android rejects.
     */
    private var registered = false
    /**
     * The last attached scope, kept so onMenuExit can reconnect; cleared on detach.
     */
    private var device: UsbDevice? = null

    init {
        DeviceScope.setTriggerViewModel(ViewModelProvider(activity).get(TriggerVM::class.java))
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> onAttached(device)
                UsbManager.ACTION_USB_DEVICE_DETACHED -> onDetached()
                ACTION_USB_PERMISSION ->
                    onPermission(device, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            }
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> start()
            Lifecycle.Event.ON_DESTROY -> onStop()
            else -> Unit
        }
    }

    private fun start() {
        if (registered) return
        val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED).apply {
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(ACTION_USB_PERMISSION)
        }
        // From Android 13 a runtime receiver must state whether it is exported; older versions
        // take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            activity.registerReceiver(receiver, filter)
        }
        registered = true
        // A scope plugged in before registration sends no attach broadcast, so the first listed
        // device is handled now.
        usbManager.deviceList.values.firstOrNull()?.let { onAttached(it) }
    }

    private fun onAttached(device: UsbDevice) {
        this.device = device
        usbViewModel.isAttached.value = true
        // A scope in USB TNC mode shows no vendor interface and cannot be driven.
        if (UsbIoAdapter.scopeInterface(device) == null) {
            callback.onTncMode()
            return
        }
        if (usbManager.hasPermission(device)) {
            onPermission(device, true)
        } else {
            // From Android 12 the PendingIntent must declare its mutability; it is mutable so the
            // system can add the device and the grant result to the broadcast.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // setPackage sends the permission answer only to this app.
            val request = Intent(ACTION_USB_PERMISSION).setPackage(activity.packageName)
            usbManager.requestPermission(device, PendingIntent.getBroadcast(activity, 0, request, flags))
        }
    }

    private fun onPermission(device: UsbDevice, granted: Boolean) {
        usbViewModel.isPermissionResult.value = granted
        if (granted) connect(device) else onMessage(activity.getString(R.string.usb_permission_denied))
    }

    private fun connect(device: UsbDevice) {
        callback.onConnecting()
        callback.onCommand(COMMAND_CONNECT)
        // Opening and setup block, so they run off the main thread; onMessage is therefore called
        // from this worker thread.
        thread(isDaemon = true, name = "UsbConnect") {
            val io = openAdapter(usbManager, device)
            if (io == null) {
                onMessage(activity.getString(R.string.usb_open_failed))
                return@thread
            }
            val result = DeviceScope.setupDevice(io)
            result.onSuccess { onMessage(activity.getString(R.string.usb_connected, it.device)) }
            // A result that is a DeviceFailure reports its error text.
            if (result is DeviceFailure) onMessage(result.error)
        }
    }

    private fun onDetached() {
        device = null
        // Clearing device keeps onMenuExit from reconnecting to a scope that is gone.
        DeviceScope.stopCurrentFlow()
        usbViewModel.isAttached.value = false
        usbViewModel.isPermissionResult.value = false
    }

    /** Leaves the USB side: no more attach events, the device flow stops. */
    fun onStop() {
        if (registered) activity.unregisterReceiver(receiver)
        registered = false
        DeviceScope.stopCurrentFlow()
    }

    /** After a switched menu (recording playback) ends, the live source runs again. */
    fun onMenuExit() {
        val device = device
        when {
            // Demo mode takes precedence over a remembered device; a device without permission is
            // left alone.
            RuntimeConfig.workMode == RuntimeConfig.WorkMode.Demo -> DeviceScope.enterDemoMode(owner)
            // Posted to the main looper, so connect runs there just as it does from the broadcast
            // receiver.
            device != null && usbManager.hasPermission(device) -> main.post { connect(device) }
        }
    }

    companion object {
        const val ACTION_USB_PERMISSION = "com.carscope.scope.USB_PERMISSION"

        /** Tells the screen a connection started; it closes the loading overlay 22 s later at the latest. */
        const val COMMAND_CONNECT = 4662

        /** Opens the IoAdapter of an attached scope; the USB transport unless another is handed in. */
        var openAdapter: (UsbManager, UsbDevice) -> IoAdapter? = { manager, device -> UsbIoAdapter.open(manager, device) }
    }
}
