/*
 * Holds the chart display options: the flags for combining volume with price and for showing news,
 * the price overlays keyed by their title, and the oscillator studies with their display order.
 * The whole state is read from and written back to the "chart.options" property as one encoded
 * dictionary. Each persisting setter or toggle calls saveOptions, which also posts a change
 * notification on the event bus. Overlay entries loaded from the property start as plain
 * dictionaries, and getOverlayTypes turns them into overlay objects. Study definitions built in
 * the constructor give each study type its label, its parameters with stored defaults, and a
 * factory for its chart, and getInstance lazily creates one shared instance.
 */
package com.fennevel.ssgen.commonobjc.domain.documents;

import android.util.Log;

import com.fennevel.DetailPaneChecker;
import com.fennevel.StockSpyApp;
import com.fennevel.ssgen.AppContext;
import com.fennevel.ssgen.CollectionUtils;
import com.fennevel.ssgen.EventBus;
import com.fennevel.ssgen.Listener;
import com.fennevel.ssgen.Notification;
import com.fennevel.ssgen.NumberUtils;
import com.fennevel.ssgen.ValueCodec;
import com.fennevel.ssgen.callbacks.AltChartFactory;
import com.fennevel.ssgen.commonobjc.cacharts.MacdChart;
import com.fennevel.ssgen.commonobjc.cacharts.MfiChart;
import com.fennevel.ssgen.commonobjc.cacharts.RsiChart;
import com.fennevel.ssgen.commonobjc.cacharts.StochasticChart;
import com.fennevel.ssgen.commonobjc.cacharts.TimeChart;
import com.fennevel.ssgen.commonobjc.domain.AppProperties;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaydef.OverlayDefinition;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BaseOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BollingerBandsOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.BookValueLineOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.EmaOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.ParabolicSarOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.SmaOverlayType;
import com.fennevel.ssgen.commonobjc.domain.documents.overlaytypes.TradeMarkersOverlayType;
import com.fennevel.ssgen.commonobjc.utils.ColorGenerator;
import com.fennevel.ssgen.commonobjc.utils.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartOptionsDocument implements SettingsObserver {

    private boolean combineVolAndPrice;
    private boolean displayNews;
    /**
     * Color generator behind each newly added overlay: nextColor gives its color, and the current
     * color is saved as lastOverlayColor.
     */
    private ColorGenerator oscillatorLevels;

    /**
     * Keyed by study type ("rsi", "stochastic", "mfi", "macd"). Each value is a dictionary with
     * "label", "dict" (a list of parameter entries with key, label, propKey, default propVal and
     * type) and "factory".
     */
    private Map<String, Map> studyDefinitions;

    /**
     * Maps the "type" string of a saved overlay dictionary to the overlay class that
     * getOverlayTypes instantiates.
     */
    private HashMap<String, Class> overlayTypeClasses;

    /**
     * Keyed by getTitle2. After applyOptions the values can be raw dictionaries until
     * getOverlayTypes replaces them with objects.
     */
    private HashMap<String, BaseOverlayType> overlays;
    private ArrayList<String> studyNames;

    /**
     * Study keys (toKeyString) in display order. getStudyList walks only this list, so a study
     * present in studies but not here is not listed.
     */
    private ArrayList<String> studiesOrder;

    /**
     * Studies keyed by toKeyString, kept in step with studiesOrder by addStudy, removeStudy and
     * toggleStudy.
     */
    private Map<String, OverlayDefinition> studies;

    private static ChartOptionsDocument instance;

    /**
     * Defaults, study definitions and the color generator are set before loadFromSettings runs,
     * because applyOptions sets the generator's color and parseStudies looks up definitions.
     */
    public ChartOptionsDocument() {

        setDisplayNews(true);

        setStudyNames(new ArrayList(Arrays.asList("rsi", "stochastic", "mfi", "macd")));
        storeCombineVolAndPrice(getDefaultCombineVolAndPrice());
        setDisplayNews(getDefaultDisplayNews());

        // reverseMapOf takes value-then-key pairs, so this maps "sma" to SmaOverlayType.class and
        // so on.
        setOverlayTypeClasses(CollectionUtils.reverseMapOf(SmaOverlayType.class, "sma", EmaOverlayType.class, "ema",
                BollingerBandsOverlayType.class, "bbands", ParabolicSarOverlayType.class, "psar", BookValueLineOverlayType.class, "bookvalueline",
                TradeMarkersOverlayType.class, "trademarkers"));
        setStudyDefinitions((Map) CollectionUtils.reverseMapOf(
                CollectionUtils.reverseMapOf("RSI: Relative Strength Index", "label", new ArrayList(Arrays.asList(CollectionUtils.reverseMapOf("p", "key", "Period", "label", "rsiPeriod.setting", "propKey", "14", "propVal", "unsigned", "type"))), "dict", new AltChartFactory() {
                    @Override
                    public TimeChart createChart(OverlayDefinition overlay) {

                        RsiChart rsiChart = new RsiChart(StockSpyApp.getInstance());
                        // Parameter values are strings, either the stored property or the default
                        // propVal, so they are parsed here. For example, an unset
                        // "rsiPeriod.setting" gives "14" and a period of 14.
                        rsiChart.setTimePeriod(NumberUtils.toInt((String) overlay.getParams().get("p")));
                        rsiChart.updateLabel();
                        return rsiChart;
                    }
                }, "factory"),
                "rsi",
                CollectionUtils.reverseMapOf("Stochastic", "label", new ArrayList(Arrays.asList(
                        CollectionUtils.reverseMapOf("fkp", "key", "K Fast", "label", "stoch.inFastKPeriod.setting", "propKey", "14", "propVal", "unsigned", "type"),
                        CollectionUtils.reverseMapOf("skp", "key", "K Slow", "label", "stoch.inSlowKPeriod.setting", "propKey", "3", "propVal", "unsigned", "type"),
                        CollectionUtils.reverseMapOf("sdp", "key", "D Slow", "label", "stoch.inSlowDPeriod.setting", "propKey", "3", "propVal", "unsigned", "type"))), "dict", new AltChartFactory() {
                    @Override
                    public TimeChart createChart(OverlayDefinition overlay) {

                        StochasticChart stochasticChart = new StochasticChart(StockSpyApp.getInstance());
                        stochasticChart.setFastKPeriod(NumberUtils.toInt((String) overlay.getParams().get("fkp")));
                        stochasticChart.setSlowKPeriod(NumberUtils.toInt((String) overlay.getParams().get("skp")));
                        stochasticChart.setSlowDPeriod(NumberUtils.toInt((String) overlay.getParams().get("sdp")));
                        stochasticChart.updateLabel();
                        return stochasticChart;
                    }
                }, "factory"),
                "stochastic",
                CollectionUtils.reverseMapOf("MFI: Money Flow Index", "label", new ArrayList(Arrays.asList(CollectionUtils.reverseMapOf("p", "key", "Period", "label", "mfiTimePeriod.setting", "propKey", "14", "propVal", "unsigned", "type"))), "dict", new AltChartFactory() {
                    @Override
                    public TimeChart createChart(OverlayDefinition overlay) {

                        MfiChart mfiChart = new MfiChart(StockSpyApp.getInstance());
                        mfiChart.setTimePeriod(NumberUtils.toInt((String) overlay.getParams().get("p")));
                        mfiChart.updateMfiLabel();
                        return mfiChart;
                    }
                }, "factory"),
                "mfi",
                CollectionUtils.reverseMapOf("MACD: Moving Average Convergence Divergence", "label", new ArrayList(Arrays.asList(
                        CollectionUtils.reverseMapOf("slow", "key", "Slow", "label", "macdSlow.setting", "propKey", "26", "propVal", "unsigned", "type"),
                        CollectionUtils.reverseMapOf("fast", "key", "Fast", "label", "macdFast.setting", "propKey", "12", "propVal", "unsigned", "type"),
                        CollectionUtils.reverseMapOf("signalPeriod", "key", "Signal Period", "label", "macdSignalPeriod.setting", "propKey", "9", "propVal", "unsigned", "type"))), "dict", new AltChartFactory() {
                    @Override
                    public TimeChart createChart(OverlayDefinition overlay) {

                        MacdChart macdChart = new MacdChart(StockSpyApp.getInstance());
                        macdChart.setSlow(NumberUtils.toInt((String) overlay.getParams().get("slow")));
                        macdChart.setFast(NumberUtils.toInt((String) overlay.getParams().get("fast")));
                        macdChart.setSignalPeriod(NumberUtils.toInt((String) overlay.getParams().get("signalPeriod")));
                        macdChart.updateMacdLabel();
                        return macdChart;
                    }
                }, "factory"),
                "macd"));
        // This generator must exist before loadFromSettings, because applyOptions sets its color
        // from the saved lastOverlayColor.
        setOscillatorLevels(new ColorGenerator());
        getOscillatorLevels().setSaturationRange(0.2f);
        getOscillatorLevels().setSaturationMin(0.8f);
        getOscillatorLevels().setValueRange(0.2f);
        getOscillatorLevels().setValueMin(0.8f);

        // Leaves overlays null when "chart.options" is absent or does not parse to a dictionary.
        loadFromSettings();
        // First run, with no saved options and no "movingAveragePeriods": seed a 20-period SMA,
        // the book value line and trade markers. resetCollections comes first because each
        // toggleOverlay saves and reads all three collections. The version is stored as 2 so the
        // step below is skipped.
        if (getOverlays() == null && AppProperties.getString("movingAveragePeriods", null) == null) {
            resetCollections();
            SmaOverlayType smaOverlay = new SmaOverlayType();
            smaOverlay.setPeriod(20);
            toggleOverlay(smaOverlay);

            toggleOverlay(new BookValueLineOverlayType());
            toggleOverlay(new TradeMarkersOverlayType());
            AppProperties.storeProperty("ChartOptionsDoc.version", "2");
        }
        // No saved options, but "movingAveragePeriods" exists: start with empty collections.
        if (getOverlays() == null) {
            resetCollections();
        }
        // A missing version counts as 1, so older saved data gets the book value line and trade
        // markers added once, after which the version is raised to 2.
        int optionsVersion = AppProperties.getInt("ChartOptionsDoc.version", 1);
        if (optionsVersion < 2) {
            toggleOverlay(new BookValueLineOverlayType());
            toggleOverlay(new TradeMarkersOverlayType());
            AppProperties.storeProperty("ChartOptionsDoc.version", "2");
        }

        //re-check the overlays whenever chart options need setup
        EventBus.getInstance().subscribe("chartOptionsNeedSetup", null, null, new Listener() {
            @Override
            public void onEvent(Notification n) {
                reconcileOverlays();
            }
        });
    }

    /**
     * Drops overlays that are not standalone and re-keys overlays stored under a key
     * other than their title, then saves the options.
     */
    public void reconcileOverlays() {
        ArrayList<String> bag = new ArrayList<String>(getOverlays().keySet()); //removing/adding keys during iteration is not allowed
        for (String k : bag) {
            BaseOverlayType overlay = getOverlays().get(k);
            if (!overlay.isStandalone()) {
                removeOverlay(overlay);
            }
            if (!overlay.getTitle2().equals(k)) {
                getOverlays().remove(k);
                addOverlay(overlay);
            }
        }
        saveOptions();
    }


    /**
     * Replaces overlays, studies and order with empty collections and does not save.
     */
    public void resetCollections() {
        setOverlays(new HashMap<String, BaseOverlayType>(10));

        setStudies(new HashMap(10));

        setStudiesOrder(new ArrayList<String>(Arrays.asList()));
    }

    /**
     * Dictionary entries are built through the class from overlayTypeClasses and loadFromDict. put
     * replaces the dictionary under the same key, so later calls take the else branch. An unknown
     * type gives no class; the exception is logged, and the entry stays a dictionary and is left
     * out of the result.
     */
    public List<BaseOverlayType> getOverlayTypes() {
        ArrayList<BaseOverlayType> result = new ArrayList<BaseOverlayType>();
        for (String key : getOverlays().keySet()) {
            Object overlay = getOverlays().get(key);
            if (overlay instanceof Map) {
                Map o = ((Map) overlay);
                Class overlayClass = getOverlayTypeClasses().get(o.get("type"));
                try {
                    BaseOverlayType overlayType = (BaseOverlayType) overlayClass.getConstructor().newInstance();
                    overlayType.loadFromDict(o);
                    getOverlays().put(key, overlayType);
                    result.add(overlayType);
                } catch (Exception e) {
                    Log.e("STD", "Couldn't create overlay type", e);
                }
            } else {
                //this entry has already been transformed to type
                result.add((BaseOverlayType) overlay);
            }
        }
        return result;
    }

    /**
     * Keyed by getTitle2, so an overlay with the same title replaces the stored one. No color is
     * assigned and nothing is saved, unlike toggleOverlay.
     */
    public void addOverlay(BaseOverlayType overlay) {
        getOverlays().put(overlay.getTitle2(), overlay);
    }

    public void removeOverlay(BaseOverlayType overlay) {
        getOverlays().remove(overlay.getTitle2());
    }

    /**
     * Matches by title only, not by object identity.
     */
    public boolean hasOverlay(BaseOverlayType overlay) {
        return getOverlays().get(overlay.getTitle2()) != null;
    }

    /**
     * A new color is drawn only when adding, so removals do not advance the generator. Both
     * branches persist and notify.
     */
    public void toggleOverlay(BaseOverlayType overlay) {
        String key = overlay.getTitle2();
        if (getOverlays().get(key) != null)
            getOverlays().remove(key);
        else {

            overlay.setColor2(getOscillatorLevels().nextColor());
            getOverlays().put(key, overlay);

        }
        saveOptions();
    }

    /**
     * Entries that are still dictionaries are built from their type's definition with params taken
     * from their "dict", then stored back. Order keys with no study are skipped.
     */
    public ArrayList<OverlayDefinition> getStudyList() {
        ArrayList<OverlayDefinition> result = new ArrayList<OverlayDefinition>();
        for (String key : getStudiesOrder()) {
            Object study = getStudies().get(key);
            if (study instanceof Map) {
                Map o = (Map) study;
                String type = (String) o.get("type");
                Map def = getStudyDefinitions().get(type);
                OverlayDefinition overlay = createStudy(def, type);
                overlay.setParams((HashMap) o.get("dict"));
                getStudies().put(key, overlay);
                result.add(overlay);
            } else if (study != null) {
                result.add((OverlayDefinition) study);
            }
        }
        return result;
    }

    /**
     * def must be a definition from studyDefinitions. Each parameter reads its propKey property
     * with propVal as the fallback. For example, RSI with "rsiPeriod.setting" unset gives
     * paramNames ["p"] and params {"p": "14"}.
     */
    public OverlayDefinition createStudy(Map def, String type) {
        OverlayDefinition overlay = new OverlayDefinition();
        overlay.setType(type);
        overlay.setLabel((String) def.get("label"));
        List entries = (List) def.get("dict");
        ArrayList paramNames = new ArrayList<String>();
        HashMap params = new HashMap();
        for (Map p : (List<Map>) entries) {
            paramNames.add(p.get("key"));
            params.put(p.get("key"), AppProperties.getString((String) p.get("propKey"), (String) p.get("propVal")));
        }
        overlay.setParamNames(paramNames);
        overlay.setParams(params);
        overlay.setEntries(entries);
        overlay.setSource((AltChartFactory) def.get("factory"));
        return overlay;
    }

    /**
     * Appends to the order and stores under the same key; it does not save.
     */
    public void addStudy(OverlayDefinition study) {
        getStudiesOrder().add(study.toKeyString());
        getStudies().put(study.toKeyString(), study);
    }

    public void removeStudy(OverlayDefinition study) {
        getStudiesOrder().remove(study.toKeyString());
        getStudies().remove(study.toKeyString());
    }

    public boolean hasStudy(String type) {
        return findStudy(type) != null;
    }

    /**
     * Returns the first study of this type in the map's iteration order. HashMap order is
     * unspecified, so if several studies share a type, which one is returned is not defined.
     */
    public OverlayDefinition findStudy(String type) {
        OverlayDefinition result = null;
        for (OverlayDefinition overlay : getStudies().values()) {
            if (overlay.getType().equals(type)) {
                result = overlay;
                break;
            }
        }
        return result;
    }

    public void toggleStudyByName(String type) {
        toggleStudy(getOrCreateStudy(type));
    }

    /**
     * A newly created study uses the stored or default parameters and is not yet added to the
     * collections.
     */
    public OverlayDefinition getOrCreateStudy(String type) {
        OverlayDefinition overlay = findStudy(type);
        if (overlay == null) {
            Map def = getStudyDefinitions().get(type);
            overlay = createStudy(def, type);
        }
        return overlay;
    }

    /**
     * Membership is decided by toKeyString. A present study is removed from both collections,
     * otherwise it is appended, and either way the options are saved.
     */
    public void toggleStudy(OverlayDefinition study) {
        String key = study.toKeyString();
        if (getStudies().get(key) != null) {
            getStudiesOrder().remove(key);
            getStudies().remove(key);
        } else {
            getStudiesOrder().add(key);
            getStudies().put(key, study);
        }
        saveOptions();
    }

    /**
     * Ignores its argument and returns the stored options, or "" if none are stored.
     */
    @Override
    public String getSavedOptions(String value) {
        return AppProperties.getString("chart.options", "");
    }

    /**
     * Each study's params are a copy of its whole saved entry, built on top of the definition
     * looked up by its "type".
     */
    public HashMap parseStudies(Map<String, Map> dict) {
        HashMap studies = new HashMap();
        for (String key : dict.keySet()) {
            Map entry = dict.get(key);
            String type = (String) entry.get("type");
            Map def = getStudyDefinitions().get(type);
            OverlayDefinition study = createStudy(def, type);
            study.setParams(new HashMap(entry));
            studies.put(key, study);
        }
        return studies;
    }

    //notification from settings change
    @Override
    public boolean onSettingChanged(String name, String value) {

        applyOptions(name.toString());
        saveOptions();
        return true;
    }

    /**
     * A missing property yields null, which applyOptions ignores, leaving the collections as they
     * were.
     */
    public void loadFromSettings() {
        String options = AppProperties.getString("chart.options", null);
        applyOptions(options);
    }

    /**
     * Missing or non-Boolean flags fall back to the defaults. "lastOverlayColor" is read as a
     * Number and converted from RGBA to ARGB, the reverse of saveOptions. A missing "studiesOrder"
     * becomes an empty list.
     */
    public void applyOptions(java.lang.String options) {
        if (options != null) {
            Object v = ValueCodec.parse(options);
            if (v != null && v instanceof Map) {
                Map chartOptions = (Map) v;
                storeCombineVolAndPrice(chartOptions.get("combineVolAndPrice") instanceof Boolean ? (Boolean) chartOptions.get("combineVolAndPrice") : getDefaultCombineVolAndPrice());
                setDisplayNews(chartOptions.get("displayNews") instanceof Boolean ? (Boolean) chartOptions.get("displayNews") : getDefaultDisplayNews());

                getOscillatorLevels().setColor(ColorUtils.rgbaToArgb(((Number) chartOptions.get("lastOverlayColor")).intValue()));
                setOverlays(new HashMap<String, BaseOverlayType>((Map) chartOptions.get("overlay")));
                setStudies(parseStudies(new HashMap((Map) chartOptions.get("studies"))));
                List studiesOrder = (List) chartOptions.get("studiesOrder");
                setStudiesOrder(studiesOrder == null ? new ArrayList() : new ArrayList(studiesOrder));
            }
        }
    }

    /**
     * Needs all collections to be non-null. The color is stored as RGBA, and the notification is
     * posted only after the property is written.
     */
    public void saveOptions() {
        Integer lastOverlayColor = ColorUtils.argbToRgba(getOscillatorLevels().toColor());
        AppProperties.storeProperty("chart.options", ValueCodec.format(CollectionUtils.reverseMapOf(isCombineVolAndPrice(), "combineVolAndPrice", isDisplayNews(), "displayNews",
                getOverlays(), "overlay",
                lastOverlayColor, "lastOverlayColor",
                getStudies(), "studies",
                getStudiesOrder(), "studiesOrder"
        )));
        EventBus.getInstance().post("ChartOverlaysChangedNotification", this);
    }


    /**
     * A stored property wins. Without one, volume and price are combined only when the detail pane
     * is not shown.
     */
    public boolean getDefaultCombineVolAndPrice() {
        boolean result;
        if (AppProperties.getBoolean("ChartOptionsDocument.defaultCombineVolumeAndPrice", !DetailPaneChecker.isDetailPaneShown(AppContext.get())))
            result = true;
        else
            result = false;

        return result;
    }


    /**
     * Defaults to true unless the property says otherwise.
     */
    public boolean getDefaultDisplayNews() {
        boolean result;
        if (AppProperties.getBoolean("ChartOptionsDocument.defaultDisplayNews", true))
            result = true;
        else
            result = false;

        return result;
    }


    /**
     * Locking on the class makes concurrent first calls construct only one instance. The
     * constructor runs inside the lock.
     */
    public static ChartOptionsDocument getInstance() {
        synchronized (ChartOptionsDocument.class) {
            if (instance == null) {
                instance = new ChartOptionsDocument();
            }
        }
        return instance;
    }

    public ArrayList<String> getStudiesOrder() {
        return studiesOrder;
    }

    public void setStudiesOrder(ArrayList<String> studiesOrder) {
        this.studiesOrder = studiesOrder;
    }

    public ColorGenerator getOscillatorLevels() {
        return oscillatorLevels;
    }

    public void setOscillatorLevels(ColorGenerator oscillatorLevels) {
        this.oscillatorLevels = oscillatorLevels;
    }

    public HashMap<String, BaseOverlayType> getOverlays() {
        return overlays;
    }

    public void setOverlays(HashMap<String, BaseOverlayType> overlays) {
        this.overlays = overlays;
    }

    public HashMap<String, Class> getOverlayTypeClasses() {
        return overlayTypeClasses;
    }

    public void setOverlayTypeClasses(HashMap<String, Class> overlayTypeClasses) {
        this.overlayTypeClasses = overlayTypeClasses;
    }

    public ArrayList<String> getStudyNames() {
        return studyNames;
    }

    public void setStudyNames(ArrayList studyNames) {
        this.studyNames = studyNames;
    }

    public Map<String, OverlayDefinition> getStudies() {
        return studies;
    }

    public void setStudies(Map<String, OverlayDefinition> studies) {
        this.studies = studies;
    }

    public boolean isCombineVolAndPrice() {
        return combineVolAndPrice;
    }

    /**
     * Sets the flag without saving, for the constructor and applyOptions, which are loading state
     * rather than changing it.
     */
    private void storeCombineVolAndPrice(boolean newCombineVolAndPrice) {
        if (combineVolAndPrice != newCombineVolAndPrice) {
            combineVolAndPrice = newCombineVolAndPrice;
        }
    }

    /**
     * Unlike storeCombineVolAndPrice, this persists the change and posts the notification.
     */
    public void setCombineVolAndPrice(boolean newCombineVolAndPrice) {
        storeCombineVolAndPrice(newCombineVolAndPrice);
        saveOptions();
    }

    public Map<String, Map> getStudyDefinitions() {
        return studyDefinitions;
    }

    public void setStudyDefinitions(Map<String, Map> studyDefinitions) {
        this.studyDefinitions = studyDefinitions;
    }

    public boolean isDisplayNews() {
        return displayNews;
    }

    public void setDisplayNews(boolean displayNews) {
        this.displayNews = displayNews;
    }

    /**
     * Unlike setDisplayNews, this also saves and notifies.
     */
    public void updateDisplayNews(boolean what) {
        setDisplayNews(what);
        saveOptions();
    }

    /**
     * Ignores the given state and always reports false.
     */
    @Override
    public boolean restoreState(HashMap<String, Map> savedState) {
        return false;
    }

}
