package ru.valrevia.dengi

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class VidzhetPriemnik : GlanceAppWidgetReceiver() {
    /**
     * Widget updates the system sends to this receiver are rendered by this instance.
     */
    override val glanceAppWidget: GlanceAppWidget = VidzhetMozhno()
}
