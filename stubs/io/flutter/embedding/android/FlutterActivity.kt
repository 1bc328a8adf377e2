// Stand-in for Flutter's FlutterActivity, the base activity of the host app's engine (served only
// from Flutter's own repository, which this machine can't reach, and its engine needs native
// libraries): a plain Activity that is a LifecycleOwner, whose activity and context are itself.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class FlutterActivity : Activity(), LifecycleOwner {
    private val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = registry

    /**
     * Unlike Flutter's, this registry sees only create and destroy events.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    val activity: Activity
        get() = this

    val context: Context
        get() = this
}
