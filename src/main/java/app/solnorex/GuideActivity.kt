package app.solnorex

import app.solnorex.ads.LinkCodec

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View

/** The steps a nearby device follows to use the shared connection. */
class GuideActivity : Activity() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LinkCodec.applyLocaleAndTheme(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        findViewById<View>(R.id.back)?.setOnClickListener { finish() }
    }
}
