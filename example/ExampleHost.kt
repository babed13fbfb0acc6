// The start: an example of the app host that loads MyBluetoothModule. It creates a page Activity,
// the SDK instance whose context is that page, and the module; then runs a script, one JSON object
// a line: {"call":name,"param":{...}} calls the @UniJSMethod of that name (param as JSON text),
// {"event":...} acts as a device (stubs/). Each callback prints what it receives. After each line
// the main looper runs until it is empty, and activities the module starts are followed as the
// system would. Run it with: mvn -q test -Pexample [-Dscript=file]
package com.calsanor.uniplugin_bluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.calsanor.uniplugin_bluetooth.data.Connect
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniSDKInstance
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.BlePeripheral
import stubs.NfcTag
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    private val app = RuntimeEnvironment.getApplication()
    val output = mutableListOf<String>()
    private val peripherals = mutableListOf<BlePeripheral>()
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val module = MyBluetoothModule()

    init {
        // The phone: Bluetooth LE on, an NFC adapter.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        activities += Robolectric.buildActivity(Activity::class.java).setup()
        module.mUniSDKInstance = UniSDKInstance(activities[0].get())
    }

    @Test
    fun script() {
        File(System.getProperty("script") ?: "example/sample.script").forEachLine { line ->
            if (line.isNotBlank() && !line.startsWith("#")) {
                println("> $line")
                run(line)
            }
        }
    }

    fun run(line: String) {
        val command = JSON.parseObject(line)
        when (command.getString("event")) {
            null -> call(command.getString("call"), command.getString("param"))
            "advertise" -> BlePeripheral(JSON.parseObject(line, Connect::class.java)).also { peripherals += it }.advertise()
            "notify" -> peripherals.forEach { it.send(command.getString("text")) }
            "dropLink" -> peripherals.forEach { it.dropLink() }
            "scanFails" -> BlePeripheral.failActiveScans(command.getIntValue("errorCode"))
            "tag" -> NfcTag.hold(app, command.getString("id"))
            else -> throw IllegalArgumentException("unknown event: $line")
        }
        settle()
    }

    private fun call(name: String, param: String?) {
        val method = module.javaClass.methods.single { it.name == name && it.isAnnotationPresent(UniJSMethod::class.java) }
        val args = method.parameterTypes.map { type ->
            if (type == String::class.java) param else UniJSCallback { print("$name <- ${JSON.toJSONString(it)}") }
        }
        val returned = method.invoke(module, *args.toTypedArray())
        if (method.returnType != Void.TYPE) print("$name = $returned")
    }

    private fun print(text: String) {
        output += text
        println(text)
    }

    // Runs the main looper, delayed work included, and starts, resumes or finishes activities.
    private fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        do {
            looper.runToEndOfTasks()
            val started = shadowOf(app).nextStartedActivity
            if (started != null) start(started)
            activities.filter { it.get().isFinishing }.forEach { it.pause().stop().destroy() }
            activities.removeAll { it.get().isFinishing }
        } while (started != null || looper.nextScheduledTaskTime != Duration.ZERO)
    }

    private fun start(intent: Intent) {
        val top = activities.last()
        if (intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 && top.get().componentName == intent.component) {
            top.newIntent(intent)
        } else {
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            activities += Robolectric.buildActivity(type, intent).setup()
        }
    }
}
