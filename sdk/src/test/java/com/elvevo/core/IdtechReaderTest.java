/*
 * Drives an IDTech reader through JavaTerminal against GatewayStandIn and the simulated reader in
 * stubs. The reader model and the test card are chosen through idtech.* system properties. Setup
 * starts the gateway, writes a payconfig naming it and loads the settings once. connect() links
 * the reader only when needed and records its model and EMV type in reader, so tests that use the
 * same one skip reconnecting. Before each test the card and reader properties are cleared and the
 * queue is emptied; a test then sets what it needs, starts a job and waits in await(), optionally
 * for a given first argument.
 */
package com.elvevo.core;

import com.elvevo.core.admin.JavaTerminal;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.InputMethod;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.corepay.GatewayStandIn;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The IDTech card reader (008 Idtech) driven through JavaTerminal as a merchant application drives it, against the
 * gateway stand-in and the simulated reader of stubs/ (IDTechSDK); each test gives the reader its test card as
 * idtech.card.* system properties.
 */
public class IdtechReaderTest {

    /**
     * The deadline covers a whole await(), not each callback.
     */
    private static final long TIMEOUT_MS = 15000;
    private static final int VP3300 = 15;      // unattended: never asks for a signature
    private static final int MINISMART = 7;    // attended: asks for a signature when the card wants one
    /**
     * Cleared before each test, so a serial or version set by one test does not appear in another.
     */
    private static final String[] READER_KEYS = {"idtech.serial", "idtech.kernel", "idtech.firmware"};
    /**
     * Holds {name, arguments} pairs from the recording listener.
     */
    private static final BlockingQueue<Object[]> callbacks = new LinkedBlockingQueue<>();
    private static GatewayStandIn gateway;
    private static JavaTerminal terminal;
    private static String reader; // device type and EMV type of the connected reader, null if none

    @BeforeClass
    public static void initTerminal() throws Exception {
        // Points the reader plug-in's internet check at localhost, where the gateway runs.
        System.setProperty("idtech.internetCheckHosts", "localhost");
        gateway = GatewayStandIn.start(0);
        Path payconfig = Files.createTempFile("payconfig", ".xml");
        // This payconfig uses <config><entry> elements, while GatewayJobsTest writes
        // <resources><string>; both carry gatewayUrl.
        Files.writeString(payconfig, "<config><entry name=\"gatewayUrl\">" + gateway.url() + "</entry></config>");
        terminal = JavaTerminal.getInstance();
        terminal.initialize(RecordingListener.into(callbacks, "IdtechReaderTest listener"));
        terminal.setMode(CoreMode.LIVE);
        terminal.initWithConfiguration("1000001", "s3cr3t", payconfig.toString());
        // The settings must be loaded before any sale; null accepts any first argument.
        await("onSettingsRetrieved", null);
    }

    @AfterClass
    public static void release() {
        // Releases the reader before stopping the gateway, then clears the properties the class
        // set, so other test classes start without them.
        terminal.releaseResources();
        gateway.stop();
        System.clearProperty("idtech.deviceType");
        System.clearProperty("idtech.internetCheckHosts");
    }

    /** Each test starts with the default test card (an inserted chip card) and the reader's default data. */
    @Before
    public void defaultCard() {
        // stringPropertyNames() returns a separate, unmodifiable set, so clearing properties
        // during the stream does not change what is being streamed.
        System.getProperties().stringPropertyNames().stream().filter(key -> key.startsWith("idtech.card."))
                .forEach(System::clearProperty);
        for (String key : READER_KEYS) {
            System.clearProperty(key);
        }
        // Emptied last, so no callback from an earlier test is awaited by this one.
        callbacks.clear();
    }

    // ---- connecting the reader

    @Test
    public void readerIsListedConnectedWithItsSerialAndVersionsAndDisconnected() throws Exception {
        // Supported devices are keyed by plug-in name.
        assertTrue(terminal.listSupportedDevices().containsKey(DeviceEnum.IDTECH.getPluginName()));
        System.setProperty("idtech.serial", "IDT0042");
        System.setProperty("idtech.kernel", "EMV L2 5.0");
        System.setProperty("idtech.firmware", "VP3300 FW v2.01");
        // Forgets the connected reader so connect() really initialises it and returns the serial
        // and versions just set, instead of returning null.
        reader = null;
        Map<String, String> info = connect(VP3300, CoreEmvType.STANDARD);
        assertEquals("IDT0042", info.get("serialNumber"));
        assertEquals("EMV L2 5.0", info.get("kernelVersion"));
        assertEquals("VP3300 FW v2.01", info.get("firmwareVersion"));

        // reader is cleared right after disconnecting, so the next test connects again.
        terminal.disconnectDevice();
        reader = null;
        assertEquals(DeviceEnum.IDTECH, await("onDeviceDisconnected", null)[0]);
    }

    // ---- sales through the reader

    @Test
    public void insertedCardIsSoldOnlineAndCompletedOnTheReader() throws Exception {
        // The default card is an inserted chip card, so the input method is ICC.
        connect(VP3300, CoreEmvType.STANDARD);
        CoreSaleResponse response = sale("10.00");
        assertEquals("A", response.getCode());
        assertEquals(InputMethod.INPUT_METHOD_ICC, response.getInputMethod());
        assertEquals(new BigDecimal("10.00"), response.getAuthorizedAmount());
    }

    @Test
    public void declinedAmountIsDeclined() throws Exception {
        connect(VP3300, CoreEmvType.STANDARD);
        assertEquals("D", sale("10.51").getCode());
    }

    @Test
    public void swipedCardIsSold() throws Exception {
        connect(VP3300, CoreEmvType.STANDARD);
        // Set after connecting; card properties apply to the sale that follows.
        System.setProperty("idtech.card.entry", "swipe");
        CoreSaleResponse response = sale("11.00");
        assertEquals("A", response.getCode());
        assertEquals(InputMethod.INPUT_METHOD_MSR_SIGNATURE, response.getInputMethod());
    }

    @Test
    public void tappedCardIsSold() throws Exception {
        connect(VP3300, CoreEmvType.STANDARD);
        System.setProperty("idtech.card.entry", "tap");
        CoreSaleResponse response = sale("12.00");
        assertEquals("A", response.getCode());
        assertEquals(InputMethod.INPUT_METHOD_CONTACTLESS_ICC, response.getInputMethod());
    }

    @Test
    public void cardAskingForSignatureIsSignedThenSold() throws Exception {
        // The MiniSmart model is needed here because the VP3300 never asks for a signature.
        connect(MINISMART, CoreEmvType.STANDARD);
        System.setProperty("idtech.card.signature", "true");
        // processSale is called directly rather than through sale(), because onSignatureRequired
        // must be answered before onSaleResponse can come.
        terminal.processSale(new CoreSale(new BigDecimal("13.00")));
        CoreSignature signature = (CoreSignature) await("onSignatureRequired", null)[0];
        // Any image bytes will do; the signature object received is the one that is submitted.
        signature.setSignatureImage(new byte[] {1, 2, 3});
        terminal.submitSignature(signature);
        assertEquals("A", ((CoreSaleResponse) await("onSaleResponse", null)[0]).getCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void chipCardWithTwoApplicationsIsSoldWithTheOneChosen() throws Exception {
        connect(VP3300, CoreEmvType.STANDARD);
        System.setProperty("idtech.card.applications", "VISA CREDIT,VISA DEBIT");
        terminal.processSale(new CoreSale(new BigDecimal("17.00")));
        // Each application comes as a map with a "name" key, in the order the property lists them.
        List<HashMap<String, String>> applications = (List<HashMap<String, String>>) await("onSelectApplication", null)[0];
        assertEquals("VISA CREDIT", applications.get(0).get("name"));
        assertEquals("VISA DEBIT", applications.get(1).get("name"));
        // Index 1 picks the second entry, VISA DEBIT.
        terminal.submitApplication(1);
        CoreSaleResponse response = (CoreSaleResponse) await("onSaleResponse", null)[0];
        assertEquals("A", response.getCode());
        // EMV tag 9F06 holds the application identifier; the one chosen must appear among the
        // response's tags.
        assertTrue(response.getEmvTags().stream()
                .anyMatch(tag -> tag.getHex().equals("9F06") && tag.getValue().equals("A00000099902")));
    }

    // ---- sales that do not go through

    @Test
    public void expiredCardGetsItsDeviceError() throws Exception {
        connect(VP3300, CoreEmvType.STANDARD);
        // With this expiry, the reader ends the sale with CARD_ALREADY_EXPIRED instead of a sale
        // response.
        System.setProperty("idtech.card.expiry", "2001");
        terminal.processSale(new CoreSale(new BigDecimal("14.00")));
        await("onDeviceError", CoreDeviceError.CARD_ALREADY_EXPIRED);
    }

    @Test
    public void saleCancelledWhileTheReaderWaitsForTheCard() throws Exception {
        connect(VP3300, CoreEmvType.STANDARD);
        System.setProperty("idtech.card.entry", "tap"); // a sale for chip or stripe only: the reader goes on waiting
        CoreSale sale = new CoreSale(new BigDecimal("15.00"));
        sale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE_OR_INSERT);
        terminal.processSale(sale);
        // The INSERT_OR_SWIPE message shows the reader is waiting for a card; the cancel then has
        // to end with TRANSACTION_CANCELLED.
        await("onMessage", CoreMessage.INSERT_OR_SWIPE);
        terminal.cancelTransaction();
        await("onDeviceError", CoreDeviceError.TRANSACTION_CANCELLED);
    }

    // ---- polling and delayed auth

    @Test
    public void polledCardAsksForTheAmountThenIsSold() throws Exception {
        // QUICK_CHIP differs from the STANDARD reader used elsewhere, so connect() initialises the
        // reader again.
        connect(VP3300, CoreEmvType.QUICK_CHIP);
        try {
            // Delayed auth is on before polling starts, so the polled card comes back through
            // onRequestSetAmount.
            terminal.enableDelayedAuth(new BigDecimal("1.00"));
            terminal.enablePolling(new BigDecimal("1.00"));
            CoreSale read = (CoreSale) await("onRequestSetAmount", null)[0];
            terminal.disablePolling(); // the simulated reader would present the same card at the next poll
            read.setAmount(new BigDecimal("16.00"));
            // The sale object read from the card is sent back with the real amount, and the
            // response must authorise 16.00.
            terminal.submitAmount(read, true);
            CoreSaleResponse response = (CoreSaleResponse) await("onSaleResponse", null)[0];
            assertEquals("A", response.getCode());
            assertEquals(new BigDecimal("16.00"), response.getAuthorizedAmount());
        } finally {
            // Both are switched off in finally because later tests use the same terminal.
            terminal.disablePolling();
            terminal.disableDelayedAuth();
        }
    }

    /** Connects the reader of the given type (idtech.deviceType) unless it is connected already. */
    @SuppressWarnings("unchecked")
    private static Map<String, String> connect(int deviceType, CoreEmvType emvType) throws InterruptedException {
        // reader holds, for example, "15 STANDARD" for a VP3300 with standard EMV. A match means
        // nothing is done and null is returned, so callers that need the info map must clear
        // reader first.
        if ((deviceType + " " + emvType).equals(reader)) {
            return null;
        }
        // The simulated reader reads the model from this property, so it is set before initDevice.
        System.setProperty("idtech.deviceType", String.valueOf(deviceType));
        HashMap<String, Object> params = new HashMap<>();
        params.put("emvType", emvType);
        terminal.initDevice(DeviceEnum.IDTECH, null, params);
        // Only an onDeviceConnected with IDTECH as its first argument counts; its second argument
        // is the reader's info map.
        Object[] connected = await("onDeviceConnected", DeviceEnum.IDTECH);
        // Recorded only after the callback, so a failed connect leaves reader unchanged and the
        // next test tries again.
        reader = deviceType + " " + emvType;
        return (Map<String, String>) connected[1];
    }

    private static CoreSaleResponse sale(String amount) throws InterruptedException {
        terminal.processSale(new CoreSale(new BigDecimal(amount)));
        return (CoreSaleResponse) await("onSaleResponse", null)[0];
    }

    /** Waits for the callback (with this first argument, if not null); the callbacks before it are passed over. */
    private static Object[] await(String callback, Object firstArg) throws InterruptedException {
        List<String> passed = new ArrayList<>();
        // One deadline for the whole wait: each poll waits only for the time left, so skipped
        // callbacks do not extend it.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Once the time left is zero or negative, poll returns at once, with null if the queue is
        // empty, which ends the loop.
        for (Object[] next; (next = callbacks.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            Object[] args = (Object[]) next[1];
            // Both the name and, when given, the first argument must match; equals is called on
            // firstArg.
            if (next[0].equals(callback) && (firstArg == null || firstArg.equals(args[0]))) {
                return args;
            }
            // Skipped callbacks are noted as name(firstArg) for the failure message.
            passed.add(next[0] + (args != null && args.length > 0 ? "(" + args[0] + ")" : ""));
        }
        fail("no " + callback + (firstArg == null ? "" : "(" + firstArg + ")") + " within " + TIMEOUT_MS + " ms; got " + passed);
        // fail() throws, so this return is never reached; it is there for the compiler.
        return null;
    }
}
