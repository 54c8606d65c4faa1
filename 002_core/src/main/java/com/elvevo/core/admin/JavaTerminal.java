package com.elvevo.core.admin;

import com.elvevo.core.CoreAndroidWallet;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleEbt;
import com.elvevo.core.CoreSaleEmv;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleTrack;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreUtil;
import com.elvevo.core.admin.rest.RestConnector;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.TerminalType;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Entry point for the terminal: reads the gateway configuration XML, stores credentials and
 * settings, and routes device setup and sales either to the base terminal or to the plugin layer.
 */
public final class JavaTerminal extends TerminalBase{
    private PluginManager pluginManager;
    private static JavaTerminal singleton = null;

    /**
     * Get instance of JavaTerminal
     * */
    public static JavaTerminal getInstance() {
        // Created lazily on the first call, and later calls return that same object. Instances
        // made with the public constructor are separate and never become this singleton.
        if(singleton == null) {
            singleton = new JavaTerminal();
        }
        return singleton;
    }

    private AdminListenerBase javaListener;
    /**
     * Filled only by readGatewayUrl from the "terminalId" entry, and empty until a config file has
     * been parsed.
     */
    private String parsedTerminalId = "";

    /**
     * An instance from getInstance has no PluginManager or listener until one of the initialize
     * overloads runs.
     */
    private JavaTerminal(){
    }
    /**
     * Initialize and register callback for terminal
     * @param events callback for core events
     * */
    public JavaTerminal(CoreAPIListener events){
        // Base event handlers are registered before the listener is attached, so the listener
        // registration has handlers to reach.
        super.registerEventHandlers();
        attachListener(events);
    }
    /**
     * Initialize and register callback for terminal
     * @param events callback for core events
     * */
    public final void initialize(CoreAPIListener events){
        super.registerEventHandlers();
        attachListener(events);
    }
    /**
    * Initialize terminal without listener
    * */
    public final void initialize(){
        super.registerEventHandlers();
        attachListener(null);
    }



    /**
     * Each call replaces the PluginManager, so any plugin state held by the previous manager is
     * dropped. A null callback still installs a listener, just one without client events.
     */
    private void attachListener(CoreAPIListener events){
        pluginManager = new PluginManager(this);

        if(events == null){
            javaListener = new AdminListenerBase();
        }else{
            javaListener = new AdminListenerBase(events);
        }
        registerAdminListener(javaListener);

        AdminLogger.getInstance().setTerminalConnector(this);
        // The log directory is the process working directory, made absolute and normalized, with a
        // trailing slash appended, for example "/opt/app/".
        AdminLogger.getInstance().sePath(Paths.get(".").toAbsolutePath().normalize().toString() + "/");
    }

    /**
     * Initialize terminal and register card payment credentials
     */

    public final void initWithConfiguration()
    {
        // A relative name, so it is resolved against the working directory, the same place the
        // logger writes to.
        String filePath = "payconfig.xml";
        AdminLogger.getInstance().log(" initWithConfiguration payconfig", LogLevel.LEVEL_INFO);

        // This call must come before the credential check, because parsing the file is what fills
        // parsedTerminalId and parsedSecret.
        String corepayUrl = this.readGatewayUrl(filePath);
        if(corepayUrl != null) {
            AdminLogger.getInstance().log("COREPAY URL " + corepayUrl, LogLevel.LEVEL_INFO);
            // Both values must be non-empty. Whitespace-only text from the XML counts as set.
            if(!parsedTerminalId.isEmpty() && !parsedSecret.isEmpty() ) {
                setUrl(corepayUrl);
                // The URL is set before base initialization so the base initialization already has
                // the gateway address.
                super.initWithConfiguration(parsedTerminalId, parsedSecret);
            }else{
                dispatchEventValue(EventTypeEnum.ERROR_SETTINGS, "error", CoreError.TERMINALID_OR_SECRET_NOT_DEFINED_IN_PAYCONFIG);
            }
        }
    }

    /**
     * Same payconfig.xml, but the caller's credentials win. The terminalId and secret in the file
     * are still parsed into fields, yet not used here.
     */
    @Override
    public final void initWithConfiguration(String merchantId, String merchantPassword)
    {
        String filePath = "payconfig.xml";
        String corepayUrl = this.readGatewayUrl(filePath);
        if(corepayUrl != null) {
            AdminLogger.getInstance().log("COREPAY URL " + corepayUrl, LogLevel.LEVEL_INFO);
            setUrl(corepayUrl);
            super.initWithConfiguration(merchantId, merchantPassword);
        }
    }

    /**
     * Initialize terminal and register card payment credentials
     * Causes the Sdk to automatically retrieve credentials from the representative Gateway server. You need to supply your own credentials.
     * @param merchantId identifies your Sdk application at the gateway
     * @param merchantPassword validates your Sdk application at the gateway
     * @param configFile the path to xml file containing the gateway url
     */
    public final void initWithConfiguration(String merchantId, String merchantPassword, String configFile)
    {
        String corepayUrl = this.readGatewayUrl(configFile);
        if(corepayUrl != null) {
            AdminLogger.getInstance().log("COREPAY URL " + corepayUrl, LogLevel.LEVEL_INFO);
            setUrl(corepayUrl);
            super.initWithConfiguration(merchantId, merchantPassword);
        }
    }


    /**
     * Initialize terminal and register card payment credentials
     * Use this method if credentials are pre-defined
     * @param mid identifies your Sdk application at the gateway
     * @param pass validates your Sdk application at the gateway
     * @param settings the pre-defined terminal settings
     */
    public final boolean initWithConfiguration(String mid, String pass, CoreSettings settings){
        // Delegates with the default payconfig.xml in the working directory.
        String filePath = "payconfig.xml";
        return initWithConfiguration( mid, pass,settings, filePath);
    }

    /**
     * Initialize terminal and register card payment credentials
     * Use this method if credentials are pre-defined
     * @param mid identifies your Sdk application at the gateway
     * @param pass validates your Sdk application at the gateway
     * @param settings the pre-defined terminal settings
     * @param filePath the path to xml file
     */
    public final boolean initWithConfiguration(String mid, String pass, CoreSettings settings, String filePath){
        log(" InitWithConfiguration ", LogLevel.LEVEL_INFO);
        boolean isValid = false;
        // The settings null check comes first and short-circuits, so getCurrency is never called
        // on null. All of settings, currency, mid and pass must be present.
        if(settings == null ||  settings.getCurrency() == null | mid == null || pass == null){
            sendError(CoreError.INCORRECT_SETTINGS, EventTypeEnum.ERROR_SETTINGS);
        }else{
            String corepayUrl = this.readGatewayUrl(filePath);
            if(corepayUrl != null) {
                // From here on, no gateway call is made. Credentials and settings are stored
                // locally and announced as if they had been retrieved.
                log("SDK version "+ super.getSdkVersion(), LogLevel.LEVEL_INFO);
                log("COREPAY URL " + corepayUrl, LogLevel.LEVEL_INFO);
                setUrl(corepayUrl);
                setTerminalId(mid);
                setSecret(pass);
                // Always CHP on this path, whatever the settings contain.
                setTerminalType(TerminalType.CHP);
                // Settings must be stored before the event. initDevice and startInitDevice refuse
                // to connect while super.settings is null.
                super.settings = settings;
                setCurrency(settings.getCurrency());

                HashMap<String, Object> eventArgs = new HashMap<>();
                eventArgs.put("settings", settings);

                dispatchEvent(EventTypeEnum.SETTINGS_RETRIEVED_AND_PARSED, eventArgs);
                isValid = true;
            }else{
                sendError(CoreError.RESOURCE_FILE_WITH_COREPAY_URL_NOT_FOUND, EventTypeEnum.ERROR_SETTINGS);
            }
        }
        // True only when the input is complete and a gateway URL for the current mode was found.
        return isValid;
    }

    /**
     * Connects given device with the terminal
     * @param coreDevice the plugin id required for automatic initialization of the device
     * @param connectionType the type to connect to the device
     * @param customPluginParams custom map of plugin configurations depending on the device for example bluetooth address, port name etc
     */
    public final void initDevice(DeviceEnum coreDevice, DeviceConnectionType connectionType, HashMap<String, Object> customPluginParams){
        // Reconnection is the default. Only an explicit forceReconnect=false lets an existing
        // connection stand. The value must be a Boolean; null or another type throws on the cast.
        boolean force = true;
        if(customPluginParams != null){
            if(customPluginParams.containsKey("forceReconnect")) {
                //Check if reconnection is required
                force = (boolean) customPluginParams.get("forceReconnect");
            }
        }
        // With force left true, this branch always runs. DEVICE_ALREADY_CONNECTED is reported only
        // when force is false and a device is already set.
        if(super.connectedDevice.equals(DeviceEnum.NODEVICE) || force) {
            // The device is recorded even if settings are missing and no init event follows.
            super.setDevice(coreDevice);
            if(super.settings != null && !coreDevice.equals(DeviceEnum.NODEVICE) ) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("device", coreDevice);
                params.put("connectionType", connectionType);
                // Custom parameters are copied after these defaults, so a caller can override
                // bluetoothAddress and even device or connectionType.
                params.put("bluetoothAddress", null);
                if(customPluginParams != null) {
                    params.putAll(customPluginParams);
                }

                dispatchEvent(EventTypeEnum.DEVICE_INIT, params);
            }else{
                // With settings present and NODEVICE requested, only the device is reset. No event
                // and no error are sent.
                if(super.settings == null){
                    sendDeviceError(CoreDeviceError.SETTINGS_MISSING);
                }
            }
        }else{
            sendUserMessages(CoreMessage.DEVICE_ALREADY_CONNECTED);
        }
    }
    /**
     * Connects given device with the terminal
     * @param coreDevice the plugin id required for automatic initialization of the device
     * @param customPluginParams custom map of plugin configurations depending on the device for example bluetooth address, port name etc
     */
    @Override
    public final void startInitDevice(DeviceEnum coreDevice, HashMap<String, Object> customPluginParams){
        setDevice(coreDevice);
        if(super.settings != null && !coreDevice.equals(DeviceEnum.NODEVICE) ) {
            // pluginManager is null on a getInstance instance that was never initialized.
            pluginManager.initDevice(coreDevice, customPluginParams);
        }else{
            if(super.settings == null){
                sendDeviceError(CoreDeviceError.SETTINGS_MISSING);
            }
        }
    }

    /**
     * @return a map of the supported devices
     * */
    public final LinkedHashMap<String, String> listSupportedDevices(){
        return PluginManager.getAvailableDevices();
    }

    private String parsedSecret = "";
    /**
     * Returns the gateway URL for the current mode, or null. It also updates terminalId, secret,
     * log line limit, ISV token and the global custom BIN ranges as side effects. The mode must be
     * set before calling, because it picks which URL names are accepted.
     */
    private String readGatewayUrl(String filePath){
        String result = null;
        List<String> filter = new ArrayList<>();
        // TEST accepts gatewayDebugUrl or gatewayTestUrl, DEV accepts gatewayDevUrl, and every
        // other mode accepts gatewayUrl or gatewayLiveUrl.
        if(getMode().equals(CoreMode.TEST)){
            filter.add("gatewayDebugUrl");
            filter.add("gatewayTestUrl");
        }else if(getMode().equals(CoreMode.DEV)) {
            filter.add("gatewayDevUrl");
        } else {
            filter.add("gatewayUrl");
            filter.add("gatewayLiveUrl");
        }
        try {

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs from the config file
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder dBuilder = null;
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new File(filePath));
            doc.getDocumentElement().normalize();
            Element rootElement = doc.getDocumentElement();
            NodeList nl = rootElement.getChildNodes();
            // Only direct children of the root element are inspected, and each is matched by its
            // "name" attribute, not by its tag.
            for(int i=0;i<nl.getLength();i++){
                Node node = nl.item(i);
                if(node.getNodeType() == Node.ELEMENT_NODE){
                    Element element = (Element)node;
                    String name = element.getAttribute("name");
                    if(filter.contains(name)) {
                        // When several accepted URL entries exist, the last one in document order
                        // wins.
                        result = element.getTextContent();
                    }else if(name.equals("terminalId")){
                        parsedTerminalId = element.getTextContent();
                    }else if (name.equals("secret")){
                        parsedSecret = element.getTextContent();
                    }else if(name.equals("logFileMaxLines")){
                        String logCount = element.getTextContent();
                        try{
                            if(logCount != null){
                                int count = Integer.valueOf(logCount);
                                // Values of 50 or less fall back to 1000. For example, 200 stays
                                // 200, while 30 becomes 1000. Non-numeric text throws, is logged,
                                // and leaves the limit unchanged.
                                AdminLogger.getInstance().setLogFileMaxLines(count > 50?count:1000);
                            }else {
                                AdminLogger.getInstance().setLogFileMaxLines(1000);
                            }
                        }catch (Exception ex){
                            log("setLogCount " + ex.getMessage(),LogLevel.LEVEL_ERROR);
                        }
                    }else if(name.equals("isvToken")){
                        String token = element.getTextContent();
                        // An empty token is ignored, so any previously set token is kept.
                        if(!CoreUtil.isNullOrEmpty(token)){
                            log("ISV token parsed", LogLevel.LEVEL_INFO);
                            setIsvToken(token);
                        }
                    } else if (name.equals("customBinRanges")) {
                        List<String> binRangeList = new ArrayList<>();
                        // Collects every descendant tagged "item", however deep, under this entry.
                        NodeList customBinRange = element.getElementsByTagName("item");
                        for (int k = 0; k < customBinRange.getLength(); k++) {
                            String binRange = customBinRange.item(k).getTextContent();
                            binRangeList.add(binRange);
                        }
                        // Replaces the process-wide static list. An entry with no items yields an
                        // empty array.
                        CoreUtil.customBinRanges = binRangeList.toArray(new String[binRangeList.size()]);
                    }
                }
            }
        } catch (Exception e) {
           sendError(CoreError.RESOURCE_FILE_WITH_COREPAY_URL_NOT_FOUND, EventTypeEnum.ERROR_SETTINGS);
           return null;
        }
        return result;
    }

    /**
     * Set mode for the SDK.
     *
     * @param coreMode the mode to use
     */
    @Override
    public final void setMode(CoreMode coreMode){
        super.setMode(coreMode);
    }

    @Override
    public final void processSale(CoreSale coreSale) {

        // EBT sales are rejected before any validation or device check.
        if(coreSale instanceof CoreSaleEbt){
            log("processSale: CoreSaleEbt not supported", LogLevel.LEVEL_ERROR);
            sendError(CoreError.ERROR_FEATURE_NOT_SUPPORTED, EventTypeEnum.ERROR_SALE);
            return;
        }
        boolean validated = true;
         // With a device connected and delayed authorization on, field validation is skipped
         // entirely.
         if(!connectedDevice.equals(DeviceEnum.NODEVICE) && isDelayedAuthEnabled()){
            //Do not validate sale
         }else {
             CoreUtil.Validator findings = CoreUtil.validateFields(coreSale);
             if (findings.isError()) {
                 validated = false;
                 //The validation was negative hence we can not continue
                 //Send an error to client
                 HashMap<String, Object> data = new HashMap<>();
                 data.put("error", findings.getErrorType());
                 data.put("message", "Missing field: " + findings.getMissingField());
                 // The error goes straight to the controller, carrying the error type and the name
                 // of the missing field.
                 this.controller.handleEvent(EventTypeEnum.ERROR_SALE, data);
             }
         }
        if(validated) {
            log("Connected device is " + connectedDevice,LogLevel.LEVEL_INFO);
            // Sales that already carry card data go to the base terminal without a
            // connected-device check here.
            if (coreSale instanceof CoreSaleTrack || coreSale instanceof CoreSaleEmv || coreSale instanceof CoreSaleKeyed || coreSale instanceof CoreAndroidWallet) {
                super.processSale(coreSale);
            } else if (!super.connectedDevice.equals(DeviceEnum.NODEVICE)) {
                // With a device connected but no plugin callback, the sale is neither processed
                // nor answered with an error.
                if(pluginCallBack != null) {
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("coreSale", coreSale);
                    dispatchEvent(EventTypeEnum.REQUEST_CARD, params);
                }
            } else {
                log("processSale: device is not connected",LogLevel.LEVEL_ERROR);
                sendError(CoreError.DEVICE_NOT_CONNECTED, EventTypeEnum.ERROR_SALE);
            }
        }
    }

    /**
     * Method called by the user to select the port of a serial device
     * @param portName name of the selected port
     */
    public final void submitPort(String portName){
        if(pluginManager != null){
            pluginManager.selectPort(portName);
        }
    }

    /**
     * Set timeout in milliseconds for REST requests. Returns true if the new value has been assigned.
     * @param timeout new value for timeout in milliseconds
     */
    public final boolean setConnectionTimeOut(int timeout){
        // The timeout is held statically by RestConnector, so it applies to all REST requests, not
        // only this terminal's.
        return RestConnector.setConnectionTimeOut(timeout);
    }

    /**
     * Requests closing of the transactions batch.
     */
    public final void closeTransactionsBatch(){
        HashMap<String, Object> data = new HashMap<>();
        // The terminal itself rides in the event so the handler can act on it.
        data.put("coreTerminal", this);
        dispatchEvent(EventTypeEnum.CLOSE_TRANSACTION_BATCH, data);
    }
}
