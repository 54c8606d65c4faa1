/*
 * Drives an Ingenico terminal through JavaTerminal on a USB port name, against GatewayStandIn and
 * the simulated RBA terminal in stubs; each test sets the card's behaviour through ingenico.*
 * system properties. The first @Before connects the terminal, and the connected flag keeps it
 * connected across tests; a test that disconnects clears the flag so the next @Before reconnects.
 * awaitAny() waits against one deadline, records every callback so received() can look back, and
 * fails on onError or onDeviceError unless that name is the one awaited. Most tests end in
 * awaitIdle(), which queries the RBA terminal until two readings in a row show it idle.
 */
package com.elvevo.core;

import com.elvevo.core.admin.JavaTerminal;
import com.elvevo.core.common.enums.Button;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.InputMethod;
import com.ingenico.rba_sdk.MESSAGE_ID;
import com.ingenico.rba_sdk.PARAMETER_ID;
import com.ingenico.rba_sdk.RBA_API;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.corepay.GatewayStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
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
 * The Ingenico card reader (009 Ingenico) driven through JavaTerminal as a merchant application drives it, against the
 * gateway stand-in and the simulated RBA terminal of stubs/; each test gives the terminal its test card as
 * ingenico.* system properties.
 */
public class IngenicoTerminalTest {

    /**
     * The deadline for one awaitAny() or awaitIdle() call.
     */
    private static final long TIMEOUT_MS = 20000;
    /**
     * Suffixes of the ingenico.* properties that are cleared before each test; the test that sets
     * ingenico.trace clears it itself.
     */
    private static final String[] CARD_KEYS = {"entry", "cvm", "confirm", "cardDeclines", "serial"};
    private static final BlockingQueue<Object[]> callbacks = new LinkedBlockingQueue<>();
    /**
     * Every callback that awaitAny() takes off the queue goes here, so received() can find
     * callbacks passed on the way to another.
     */
    private static final List<Object[]> seen = new ArrayList<>();
    private static GatewayStandIn gateway;
    private static JavaTerminal terminal;
    /**
     * Static, so the connection lasts from one test to the next.
     */
    private static boolean connected;

    @BeforeClass
    public static void initTerminal() throws Exception {
        gateway = GatewayStandIn.start(0);
        Path payconfig = Files.createTempFile("payconfig", ".xml");
        payconfig.toFile().deleteOnExit();
        Files.writeString(payconfig, "<config><entry name=\"gatewayUrl\">" + gateway.url() + "</entry></config>");
        terminal = JavaTerminal.getInstance();
        terminal.initialize(RecordingListener.into(callbacks, "IngenicoTerminalTest listener"));
        terminal.setMode(CoreMode.LIVE);
        terminal.initWithConfiguration("1000001", "s3cr3t", payconfig.toString());
        await("onSettingsRetrieved");
    }

    @AfterClass
    public static void release() throws Exception {
        if (connected) {
            // Cleared first, so the await below reads the callback from this disconnect.
            callbacks.clear();
            terminal.disconnectDevice();
            await("onDeviceDisconnected");     // before the next test class takes over the terminal
            connected = false;
        }
        gateway.stop();
    }

    @Before
    public void connectedTerminal() throws Exception {
        // Cleared before connecting, so connect() does not pick up a serial set by the last test.
        for (String key : CARD_KEYS) {
            System.clearProperty("ingenico." + key);
        }
        if (!connected) {
            connect();
        }
        // Cleared after connecting, so the onDeviceConnected is neither awaited by the test nor
        // counted by received().
        callbacks.clear();
        seen.clear();
    }

    // ---- connect, disconnect ----

    @Test
    public void connectsOnPortAndDisconnects() throws Exception {
        // Set before connecting, so the simulated terminal reports this serial in the device
        // details.
        System.setProperty("ingenico.serial", "55501234");
        // Connects again even though @Before has already connected, to get onDeviceConnected
        // arguments that carry the serial above.
        Object[] device = connect();
        assertEquals(DeviceEnum.INGENICO, device[0]);
        @SuppressWarnings("unchecked")
        Map<String, String> details = (Map<String, String>) device[1];
        assertEquals("iPP350", details.get("deviceType"));
        assertEquals("55501234", details.get("serialNumber"));
        assertEquals("true", details.get("emvEnabled"));

        terminal.disconnectDevice();
        // Cleared so that the next test's @Before connects again.
        connected = false;
        assertEquals(DeviceEnum.INGENICO, await("onDeviceDisconnected")[0]);
    }

    // ---- sales ----

    @Test
    public void insertedCardSaleIsApprovedOnline() throws Exception {
        System.setProperty("ingenico.entry", "insert");
        CoreSaleResponse response = sale("10.00");
        assertEquals("A", response.getCode());
        assertEquals(InputMethod.INPUT_METHOD_ICC, response.getInputMethod());
    }

    @Test
    public void saleOfDeclinedAmountIsDeclined() throws Exception {
        assertEquals("D", sale("10.51").getCode());
    }

    @Test
    public void swipedCardSaleIsConfirmedOnTheTerminal() throws Exception {
        System.setProperty("ingenico.entry", "swipe");
        System.setProperty("ingenico.confirm", "false");
        // Called directly rather than through sale(), because the refused confirmation ends the
        // sale with onDeviceError, which awaitAny would otherwise fail on.
        terminal.processSale(new CoreSale(new BigDecimal("12.00")));
        assertEquals(CoreDeviceError.AMOUNT_DECLINED, await("onDeviceError")[0]);
        // The terminal must be idle before the second sale in this test.
        awaitIdle();

        System.setProperty("ingenico.confirm", "true");
        CoreSaleResponse response = sale("12.00");
        assertEquals("A", response.getCode());
        assertEquals(InputMethod.INPUT_METHOD_MSR_SIGNATURE, response.getInputMethod());
    }

    @Test
    public void keyedCardSaleIsApproved() throws Exception {
        System.setProperty("ingenico.entry", "keyed");
        CoreSaleResponse response = sale("13.00");
        assertEquals("A", response.getCode());
        assertEquals(InputMethod.INPUT_METHOD_KEYED, response.getInputMethod());
    }

    @Test
    public void cardAskingForSignatureIsSignedThenApproved() throws Exception {
        System.setProperty("ingenico.cvm", "signature");
        assertEquals("A", sale("14.00").getCode());
        // sale() answered the signature request; received() confirms it came.
        assertTrue(received("onSignatureRequired"));
    }

    @Test
    public void saleTheCardDeclinesAfterApprovalIsReversedAndReported() throws Exception {
        System.setProperty("ingenico.cardDeclines", "true");
        CoreSaleResponse response = sale("15.00");
        // The test expects a "D" code and a reversal description after the card declines.
        assertEquals("D", response.getCode());
        assertEquals("Reversal Completed!", response.getDescription());
    }

    @Test
    public void unreferencedRefundReadsTheCard() throws Exception {
        // No card data is given, so the card is read on the terminal.
        terminal.processUnreferencedRefund(new CoreUnreferencedRefund(new BigDecimal("5.00")));
        CoreRefundResponse response = (CoreRefundResponse) await("onRefundResponse")[0];
        assertEquals("A", response.getCode());
        awaitIdle();
    }

    @Test
    public void saleAskingToDisplayItsAmountShowsItWithThePrompt() throws Exception {
        // System.out is saved and restored in finally, even if the sale fails.
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        CoreSale sale = new CoreSale(new BigDecimal("18.00"));
        sale.setDisplayAmountAtStart(true);
        System.setProperty("ingenico.trace", "true");   // the terminal stand-in prints what it shows
        // An autoflushing PrintStream over a byte buffer collects what the terminal prints.
        System.setOut(new PrintStream(shown, true));
        try {
            assertEquals("A", sale(sale).getCode());
        } finally {
            System.setOut(out);
            System.clearProperty("ingenico.trace");
        }
        // Checked after System.out is restored, so a failure prints normally.
        assertTrue(shown.toString(), shown.toString().contains("display: Please swipe or insert card $18.00"));
    }

    @Test
    public void cardNotPresentedWithinTheCardRequestTimeoutEndsTheSale() throws Exception {
        System.setProperty("ingenico.entry", "none");
        CoreSale sale = new CoreSale(new BigDecimal("19.00"));
        sale.setCardRequestTimeout(5000);               // the shortest the plug-in takes
        terminal.processSale(sale);
        // With no card presented, the sale ends with TIMEOUT after the 5000 ms request timeout,
        // within the 20000 ms deadline; awaiting onDeviceError by name keeps awaitAny from failing
        // on it.
        assertEquals(CoreDeviceError.TIMEOUT, await("onDeviceError")[0]);
        awaitIdle();
    }

    @Test
    public void cancelledSaleLeavesTheTerminalIdle() throws Exception {
        System.setProperty("ingenico.cvm", "signature");
        terminal.processSale(new CoreSale(new BigDecimal("16.00")));
        // Cancels while the terminal waits for a signature; the test passes only if the terminal
        // then gets back to its main screen.
        await("onSignatureRequired");
        terminal.cancelTransaction();
        awaitIdle();
    }

    @Test
    public void customDisplayMessageIsConfirmedOnTheTerminal() throws Exception {
        terminal.setCustomDisplayMessage("Thank you", true);
        assertEquals(Button.ENTER, await("onButtonPressed")[0]);
    }

    @Test
    public void polledCardWithDelayedAuthAfterARefundSellsTheSubmittedAmount() throws Exception {
        // A refund runs first, so the polled sale follows a refund on the same connection.
        terminal.processUnreferencedRefund(new CoreUnreferencedRefund(new BigDecimal("2.20")));
        assertEquals("A", ((CoreRefundResponse) await("onRefundResponse")[0]).getCode());
        awaitIdle();
        terminal.enableDelayedAuth(BigDecimal.ZERO);
        try {
            terminal.enablePolling(new BigDecimal("1.00"));
            CoreSale sale = (CoreSale) await("onRequestSetAmount")[0];
            // Polling is switched off once a card is read, before the amount is submitted.
            terminal.disablePolling();
            sale.setAmount(new BigDecimal("15.80"));
            terminal.submitAmount(sale, true);
            CoreSaleResponse response = (CoreSaleResponse) await("onSaleResponse")[0];
            assertEquals("A", response.getCode());
            // compareTo accepts 15.80 at any scale the response uses.
            assertEquals(0, new BigDecimal("15.80").compareTo(response.getAuthorizedAmount()));
            awaitIdle();
        } finally {
            // Both are switched off in finally because later tests use the same connected
            // terminal.
            terminal.disablePolling();
            terminal.disableDelayedAuth();
        }
    }

    @Test
    public void configurationFileIsLoadedAndAMissingOneRefused() throws Exception {
        // No such file exists, so CONFIGURATION_FILE_NOT_VALID comes back as a device error.
        terminal.loadConfiguration(Path.of("missing", "config.xml").toString());
        assertEquals(CoreDeviceError.CONFIGURATION_FILE_NOT_VALID, await("onDeviceError")[0]);

        Path file = Files.createTempFile("config", ".xml");
        file.toFile().deleteOnExit();
        Files.writeString(file, "<config/>");
        terminal.loadConfiguration(file.toString());
        // awaitMessage skips other messages until it gets FILE_LOADED_SUCCESSFULLY.
        awaitMessage(CoreMessage.FILE_LOADED_SUCCESSFULLY);
        awaitIdle();
    }

    // ---- helpers ----

    /** Connects the reader on a port; returns the arguments of onDeviceConnected. */
    private static Object[] connect() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        // The port name and the accepted input methods reach the plug-in through the params map.
        params.put("portName", "ttyACM0");
        params.put("inputMethod", CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_KEYED);
        terminal.initDevice(DeviceEnum.INGENICO, DeviceConnectionType.USB, params);
        Object[] device = await("onDeviceConnected");
        // Set only after the callback, so a failed connect leaves it false and the next @Before
        // tries again.
        connected = true;
        return device;
    }

    /** Sells the amount with the card on the terminal, signing when asked; waits for the terminal to go idle. */
    private static CoreSaleResponse sale(String amount) throws Exception {
        return sale(new CoreSale(new BigDecimal(amount)));
    }

    private static CoreSaleResponse sale(CoreSale sale) throws Exception {
        terminal.processSale(sale);
        // Either callback may come first; a signature request is answered with three bytes, and
        // then the sale response is awaited.
        Object[] callback = awaitAny("onSaleResponse", "onSignatureRequired");
        if (callback[0].equals("onSignatureRequired")) {
            CoreSignature signature = (CoreSignature) ((Object[]) callback[1])[0];
            signature.setSignatureImage(new byte[] {1, 2, 3});
            terminal.submitSignature(signature);
            callback = awaitAny("onSaleResponse");
        }
        // Waits for idle before returning, so the caller's next job starts on the main screen.
        awaitIdle();
        // callback[1] is the argument array; its first element is the response.
        return (CoreSaleResponse) ((Object[]) callback[1])[0];
    }

    /** @return the arguments of the next callback of that name; an error callback on the way fails the test */
    private static Object[] await(String name) throws InterruptedException {
        return (Object[]) awaitAny(name)[1];
    }

    /** Waits for that message of the terminal. */
    private static void awaitMessage(CoreMessage message) throws InterruptedException {
        // Compares with !=, which works for enum constants. Each await has its own deadline, so if
        // the message never comes the wait fails only after messages stop arriving for the whole
        // timeout.
        while (await("onMessage")[0] != message) {
            // other messages of the terminal
        }
    }

    /** @return the next callback of one of those names, as {name, arguments} */
    private static Object[] awaitAny(String... names) throws InterruptedException {
        // One deadline covers every callback taken in this call.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            Object[] callback = callbacks.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (callback == null) {
                fail("no " + String.join(" / ", names) + " within " + TIMEOUT_MS + " ms");
            }
            // Every callback polled is recorded, whether it matches or not.
            seen.add(callback);
            // The name is checked before the error check, so awaiting onError or onDeviceError
            // returns that callback instead of failing.
            if (List.of(names).contains(callback[0])) {
                return callback;
            }
            if (callback[0].equals("onError") || callback[0].equals("onDeviceError")) {
                fail(callback[0] + " " + Arrays.toString((Object[]) callback[1]) + " while waiting for " + String.join(" / ", names));
            }
        }
    }

    /** @return whether the test got a callback of that name */
    private static boolean received(String name) {
        return seen.stream().anyMatch(callback -> callback[0].equals(name));
    }

    /** Waits until the terminal shows its main screen with no card in it (RBA status messages 11 and 33.01). */
    private static void awaitIdle() throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        // Two idle readings in a row are needed, and a busy reading sets the count back to zero,
        // so a terminal that is only briefly idle between steps is not taken as idle.
        for (int idleChecks = 0; idleChecks < 2; ) {
            // Fails once the deadline passes.
            assertTrue("terminal back on its main screen", System.currentTimeMillis() < end);
            Thread.sleep(100);
            // Synchronising on RBA_API.class keeps each status query and its GetParam read from
            // interleaving with other code that locks on the same class.
            synchronized (RBA_API.class) {
                RBA_API.ProcessMessage(MESSAGE_ID.M11_STATUS);
                // An empty current form name counts as the main screen.
                boolean idle = RBA_API.GetParam(PARAMETER_ID.P11_RES_CURRENT_FORM_NAME).isEmpty();
                RBA_API.ProcessMessage(MESSAGE_ID.M33_01_EMV_STATUS);
                // The chip card field must also read "R" for this reading to count as idle.
                idle &= RBA_API.GetParam(PARAMETER_ID.P33_01_RES_F1_CHIP_CARD).equals("R");
                idleChecks = idle ? idleChecks + 1 : 0;
            }
        }
    }
}
