package res

import com.garbevel.xenius.R

object Layouts {
    val activity_recharge = R.layout.activity_recharge
}

object Ids {
    val toolbar = R.id.toolbar
    val recharge_web_view = R.id.recharge_web_view
    val progress_circular = R.id.progress_circular
}

object Drawables {
    val ic_back = R.drawable.ic_back
}

object Colors {
    val status_bar = R.color.status_bar
}
