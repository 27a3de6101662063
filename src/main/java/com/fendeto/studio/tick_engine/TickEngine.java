/*
 * Hosts a TickBarAggregator inside a MotiveWave study. It forwards ticks, bar calculations,
 * settings changes, resets and teardown to the aggregator, and after each calculation it draws an
 * error label and a watermark from the aggregator's state. Settings cover an optional custom bar
 * colour theme and an RTH-only switch. The aggregator can also trigger calculateValues itself
 * through the recalculate callback.
 */
package com.fendeto.studio.tick_engine;

import com.motivewave.platform.sdk.common.DataContext;
import com.motivewave.platform.sdk.common.Defaults;
import com.motivewave.platform.sdk.common.NVP;
import com.motivewave.platform.sdk.common.Tick;
import com.motivewave.platform.sdk.common.desc.BooleanDescriptor;
import com.motivewave.platform.sdk.common.desc.DiscreteDesc;
import com.motivewave.platform.sdk.common.desc.EnabledDependency;
import com.motivewave.platform.sdk.common.desc.SettingGroup;
import com.motivewave.platform.sdk.common.desc.SettingTab;
import com.motivewave.platform.sdk.common.desc.SettingsDescriptor;
import com.motivewave.platform.sdk.study.Study;
import com.motivewave.platform.sdk.study.StudyHeader;

import java.util.ArrayList;

import unnamed.AboutSettings;
import unnamed.ExpiryLabelFigure;
import unnamed.WatermarkFigure;

@StudyHeader(
        namespace = "FendeTo",
        id = "FendeTo",
        name = "Tapewise Tick Engine",
        desc = "Core data engine for Tapewise studies. Add this to the chart first, then add Tapewise tools on top.",
        menu = "Tapewise",
        overlay = true,
        requiresVolume = true,
        requiresBarUpdates = true)
public class TickEngine extends Study
{
    /**
     * recalculate is handed over as the callback, so the aggregator can rerun calculateValues with
     * the study's current data context.
     */
    private final TickBarAggregator controller = new TickBarAggregator(this, this::recalculate);
    private ExpiryLabelFigure errorFigure;
    private WatermarkFigure watermarkFigure;

    @Override
    public void onLoad(Defaults defaults)
    {
        super.onLoad(defaults);
        AboutSettings.setAboutVersion(getSettings(), "Tapewise Tick Engine");
        // setMinBars requests at least that many bars of history from the platform.
        setMinBars(50000);
        controller.loadVersion(defaults);
    }

    @Override
    public void initialize(Defaults defaults)
    {
        var settings = new SettingsDescriptor();
        var themes = new SettingTab("Themes");

        var colorTheme = new SettingGroup("Color Theme");
        colorTheme.addRow(new BooleanDescriptor("useCustomBarColorTheme", "Use Custom Color Theme", false));
        var colorThemes = new ArrayList<NVP>();
        colorThemes.add(new NVP("Vector", "Vector"));
        colorThemes.add(new NVP("Classic", "Classic"));
        colorThemes.add(new NVP("Ember", "Ember"));
        colorThemes.add(new NVP("Pulse", "Pulse"));
        colorThemes.add(new NVP("Polar", "Polar"));
        colorThemes.add(new NVP("Thermal", "Thermal"));
        colorThemes.add(new NVP("Obsidian", "Obsidian"));
        // Theme names double as stored values; Vector is the default.
        colorTheme.addRow(new DiscreteDesc("barColorTheme", "Color Theme", "Vector", colorThemes));
        themes.addGroup(colorTheme);
        settings.addTab(themes);

        // The theme list is enabled only while the custom theme checkbox is ticked.
        settings.addDependency(new EnabledDependency("useCustomBarColorTheme", "barColorTheme"));

        var session = new SettingTab("Session");
        var timeFilters = new SettingGroup("Time Filters");
        timeFilters.addRow(new BooleanDescriptor(
                "engineRthOverride",
                "RTH Only (All Studies)",
                false));
        session.addGroup(timeFilters);
        settings.addTab(session);

        AboutSettings.addAboutTab(settings, "Tapewise Tick Engine");

        settings.addQuickSettings("useCustomBarColorTheme", "barColorTheme", "engineRthOverride");
        setSettingsDescriptor(settings);
    }

    @Override
    public void onSettingsUpdated(DataContext ctx)
    {
        // Listeners hear about the change before the base study handles it.
        controller.notifyListeners();
        super.onSettingsUpdated(ctx);
    }

    @Override
    protected void calculateValues(DataContext ctx)
    {
        // Aggregation runs first so the error and name read below reflect this pass.
        controller.aggregateCompletedBars(ctx);

        var error = controller.getErrorMessage();
        if (error != null)
        {
            // The old label is always removed first, so at most one error label is shown, and it
            // disappears once the error clears.
            removeErrorFigure();
            errorFigure = new ExpiryLabelFigure(controller.getErrorTime(), error);
            addFigure(errorFigure);
        }
        else
        {
            removeErrorFigure();
        }

        // The watermark is rebuilt on each pass; a null validated name leaves none.
        removeWatermarkFigure();
        String validatedName = controller.getValidatedName();
        if (validatedName != null)
        {
            watermarkFigure = new WatermarkFigure(validatedName);
            addFigure(watermarkFigure);
        }
    }

    @Override
    public void onTick(DataContext ctx, Tick tick)
    {
        controller.onTick(ctx, tick);
    }

    @Override
    public void clearState()
    {
        // The aggregator is reset first; the figure references are then dropped so the next
        // calculation starts without them.
        controller.resetState();
        errorFigure = null;
        watermarkFigure = null;
        super.clearState();
    }

    @Override
    public void destroy()
    {
        // Figures are removed and the aggregator released before the base study is torn down.
        removeErrorFigure();
        removeWatermarkFigure();
        controller.release();
        super.destroy();
    }

    private void removeErrorFigure()
    {
        if (errorFigure != null)
        {
            removeFigure(errorFigure);
            errorFigure = null;
        }
    }

    private void removeWatermarkFigure()
    {
        if (watermarkFigure != null)
        {
            removeFigure(watermarkFigure);
            watermarkFigure = null;
        }
    }

    private void recalculate()
    {
        // Without a data context the callback does nothing.
        DataContext ctx = getDataContext();
        if (ctx != null)
            calculateValues(ctx);
    }
}
