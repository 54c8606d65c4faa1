/*
 * Runs the SDK's gateway jobs through one JavaTerminal instance against an HTTP gateway started
 * in-process. A single listener records each callback into the calls queue. startGateway
 * initializes the terminal once in LIVE mode and loads the settings. Each test then starts a job
 * and blocks in await until the callback that ends it, or an onError, arrives. The terminal's
 * mode, URL, token and log settings carry over from test to test, so tests that change them
 * restore them in finally blocks. forgetCalls empties the queue before each test.
 */
package com.elvevo.core;

import com.elvevo.core.admin.AdminLogger;
import com.elvevo.core.admin.JavaTerminal;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.InputMethod;
import com.elvevo.core.common.enums.LogLevel;
import com.elvevo.core.common.enums.TipType;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.corepay.GatewayStandIn;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * The SDK's gateway jobs through JavaTerminal, as a merchant application runs them without a card reader, against the
 * corepay gateway stand-in started in-process. Each test waits for the listener callback its job ends with.
 */
public class GatewayJobsTest {

	/**
	 * Terminal id and secret sent by every init. The wrongSecretIsRefused test shows that any
	 * other secret makes the gateway refuse the settings.
	 */
	private static final String TID = "1000001", SECRET = "s3cr3t";
	/**
	 * Each entry holds a callback name at index 0 and that callback's argument array at index 1,
	 * as await reads them.
	 */
	private static final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
	/**
	 * One terminal held for the whole class, so state set by one test is still there in the next.
	 */
	private static final JavaTerminal terminal = JavaTerminal.getInstance();
	/**
	 * Pushes every callback into calls, where await picks them up.
	 */
	private static final CoreAPIListener listener = RecordingListener.into(calls, "GatewayJobsTest listener");
	/**
	 * Not final because the offline test stops this gateway and starts a new one on the same port.
	 */
	private static GatewayStandIn gateway;
	/**
	 * Temporary folder for the payconfig files that the tests write.
	 */
	private static Path dir;

	@BeforeClass
	public static void startGateway() throws Exception {
		// Started before the terminal, so the settings request made by init has a gateway to
		// reach.
		gateway = GatewayStandIn.start(0);
		dir = Files.createTempDirectory("gateway-jobs");
		// The listener is registered before any job runs, so the first onSettingsRetrieved reaches
		// the queue.
		terminal.initialize(listener);
		terminal.setMode(CoreMode.LIVE);   // payconfig's gatewayUrl; also keeps the SDK's log off the console
		// Loads the settings once, so tests that never call init still find a configured terminal.
		init(SECRET);
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop();
	}

	@Before
	public void forgetCalls() {
		// Drops callbacks left from an earlier test, such as a late answer, so that await sees
		// only this test's callbacks.
		calls.clear();
	}

	/** The arguments of the given callback; fails on an earlier onError. Others (a reader let go of before) are passed by. */
	private static Object[] await(String callback) throws InterruptedException {
		Object[] call;
		// Skips unrelated callbacks until the awaited one or an onError arrives. Each poll waits
		// up to 15 seconds, and an empty poll fails the test, naming the awaited callback.
		do {
			call = calls.poll(15, TimeUnit.SECONDS);
			assertNotNull("no callback, " + callback + " awaited", call);
		} while (!call[0].equals(callback) && !call[0].equals("onError"));
		// If an onError ended the loop while another callback was awaited, this fails and prints
		// the whole call with the error's arguments. Otherwise it returns the awaited callback's
		// arguments.
		assertEquals(Arrays.deepToString(call), callback, call[0]);
		return (Object[]) call[1];
	}

	/** Writes a payconfig.xml with the given name/value entries. */
	private static String payconfig(Path file, String... entries) throws Exception {
		// Entries come in pairs: each even index is a name and the next entry is its value. For
		// example, payconfig(file, "gatewayUrl", url) writes <resources><string
		// name="gatewayUrl">url</string></resources>.
		StringBuilder xml = new StringBuilder("<resources>");
		for (int i = 0; i < entries.length; i += 2) {
			xml.append("<string name=\"").append(entries[i]).append("\">").append(entries[i + 1]).append("</string>");
		}
		// Returns the written file's path as a string, ready to pass to initWithConfiguration.
		return Files.writeString(file, xml.append("</resources>")).toString();
	}

	private static CoreSettings init(String secret) throws Exception {
		// Each call rewrites payconfig.xml with gatewayUrl set to the current gateway's URL, then
		// waits for onSettingsRetrieved.
		terminal.initWithConfiguration(TID, secret, payconfig(dir.resolve("payconfig.xml"), "gatewayUrl", gateway.url()));
		return (CoreSettings) await("onSettingsRetrieved")[0];
	}

	private static CoreSaleResponse sale(CoreSale sale) throws Exception {
		// processSale accepts any CoreSale subtype; the keyed, track and EMV sales all end with
		// onSaleResponse.
		terminal.processSale(sale);
		return (CoreSaleResponse) await("onSaleResponse")[0];
	}

	private static CoreSaleResponse keyedSale(String amount) throws Exception {
		CoreSaleKeyed sale = new CoreSaleKeyed(new BigDecimal(amount), null);
		sale.setCardHolderName("JANE DOE");
		sale.setCardType("VISA");
		// Spaces in the number are accepted. keyedSaleIsApproved expects the answer to mask it as
		// 411111******1111, keeping the first six and last four digits.
		sale.setCardNumber("4111 1111 1111 1111");
		sale.setExpiryDate("1230");
		sale.setCardCvv("123");
		return sale(sale);
	}

	@Test
	public void initWithConfigurationLoadsTheSettings() throws Exception {
		// Running init again shows that the settings callback carries the currency and the
		// merchant details.
		CoreSettings settings = init(SECRET);
		assertEquals(Currency.USD, settings.getCurrency());
		assertEquals("Stand-in Store", settings.getMerchantDetails().getName());
	}

	@Test
	public void missingPayconfigIsReported() throws Exception {
		// Points at a file that was never written, so the terminal reports the missing resource
		// file instead of retrieving settings.
		terminal.initWithConfiguration(TID, SECRET, dir.resolve("none.xml").toString());
		assertEquals(CoreError.RESOURCE_FILE_WITH_COREPAY_URL_NOT_FOUND, await("onError")[0]);
	}

	@Test
	public void payconfigWithoutTerminalIdIsReported() throws Exception {
		Path file = Path.of("payconfig.xml");   // initWithConfiguration() reads it from the working folder
		try {   // an empty terminalId: JavaTerminal keeps the id of an earlier payconfig.xml that named one
			payconfig(file, "gatewayUrl", gateway.url(), "terminalId", "", "secret", SECRET);
			terminal.initWithConfiguration();
			assertEquals(CoreError.TERMINALID_OR_SECRET_NOT_DEFINED_IN_PAYCONFIG, await("onError")[0]);
		} finally {
			// Removes the file from the working folder whatever the assertion's outcome, so it
			// cannot affect later tests.
			Files.delete(file);
		}
	}

	@Test
	public void wrongSecretIsRefused() throws Exception {
		try {
			// Reuses the payconfig.xml written by init, so the secret is the only difference from
			// a good configuration.
			terminal.initWithConfiguration(TID, "wrong", dir.resolve("payconfig.xml").toString());
			assertEquals(CoreError.INCORRECT_SETTINGS_SECRET, await("onError")[0]);
		} finally {
			// Loads the settings again with the right secret, leaving the terminal configured for
			// the tests that follow.
			init(SECRET);
		}
	}

	@Test
	public void testModeUsesGatewayTestUrl() throws Exception {
		// In TEST mode the terminal reads gatewayTestUrl instead of gatewayUrl. That is why this
		// file names only that key, and getting settings back shows it was used.
		terminal.setMode(CoreMode.TEST);
		try {
			terminal.initWithConfiguration(TID, SECRET, payconfig(dir.resolve("test.xml"), "gatewayTestUrl", gateway.url()));
			assertEquals(Currency.USD, ((CoreSettings) await("onSettingsRetrieved")[0]).getCurrency());
		} finally {
			// LIVE is restored so that later inits read gatewayUrl again.
			terminal.setMode(CoreMode.LIVE);
		}
	}

	@Test
	public void keyedSaleIsApproved() throws Exception {
		CoreSaleResponse response = keyedSale("10.00");
		assertEquals("A", response.getCode());
		assertEquals(new BigDecimal("10.00"), response.getAuthorizedAmount());
		assertEquals("411111******1111", response.getCardNumber());
	}

	@Test
	public void saleWithCents51IsDeclined() throws Exception {
		// The gateway answers the amount 10.51 with code D, while 10.00 gets A.
		assertEquals("D", keyedSale("10.51").getCode());
	}

	@Test
	public void trackSaleIsApproved() throws Exception {
		CoreSaleTrack track = new CoreSaleTrack(new BigDecimal("20.00"), null);
		track.setKsn("ffff9876543210e00001");
		track.setEncryptedTrackData("A1B2C3D4E5F60718");
		track.setCardHolderName("JANE DOE");
		CoreSaleResponse response = sale(track);
		assertEquals("A", response.getCode());
		// A sale from encrypted track data and a KSN comes back with the MSR-signature input
		// method.
		assertEquals(InputMethod.INPUT_METHOD_MSR_SIGNATURE, response.getInputMethod());
	}

	@Test
	public void emvSaleIsApproved() throws Exception {
		CoreSaleEmv emv = new CoreSaleEmv(new BigDecimal("30.00"), null);
		emv.setEmvTags(new HashMap<>(Map.of("5A", "4761739001010010", "5F24", "301231", "9F26", "0123456789ABCDEF")));
		CoreSaleResponse response = sale(emv);
		assertEquals("A", response.getCode());
		// The answered number is tag 5A's value masked to its first six and last four digits.
		assertEquals("476173******0010", response.getCardNumber());
	}

	@Test
	public void referencedRefund() throws Exception {
		CoreRefund refund = new CoreRefund();
		// Refunds 15.00 of a 40.00 sale by its unique reference. The authorized amount in the
		// answer is the refund's amount, not the sale's.
		refund.setUniqueRef(keyedSale("40.00").getUniqueRef());
		refund.setAmount(new BigDecimal("15.00"));
		terminal.processRefund(refund);
		CoreRefundResponse response = (CoreRefundResponse) await("onRefundResponse")[0];
		assertEquals("A", response.getCode());
		assertEquals(new BigDecimal("15.00"), response.getAuthorizedAmount());
	}

	@Test
	public void unreferencedRefund() throws Exception {
		CoreUnreferencedRefund refund = new CoreUnreferencedRefund(new BigDecimal("5.00"));
		// With no sale to reference, the card number and expiry go with the refund, and the answer
		// masks the number.
		refund.setCardNumber("4111111111111111");
		refund.setExpiryDate("1230");
		terminal.processUnreferencedRefund(refund);
		CoreRefundResponse response = (CoreRefundResponse) await("onRefundResponse")[0];
		assertEquals("A", response.getCode());
		assertEquals("411111******1111", response.getCardNumber());
	}

	@Test
	public void ebtRefund() throws Exception {
		CoreUnreferencedRefundEbt refund = new CoreUnreferencedRefundEbt(new BigDecimal("6.00"));
		refund.setCardNumber("5077031234567890");
		refund.setExpiryDate("1230");
		refund.setEncryptedPinBlock("ABCDEF0123456789");
		refund.setPinBlockKsn("FFFF9876543210E00002");
		terminal.processUnreferencedRefund(refund);
		assertEquals(new BigDecimal("6.00"), ((CoreRefundResponse) await("onRefundResponse")[0]).getAuthorizedAmount());
	}

	@Test
	public void ebtBalanceInquiry() throws Exception {
		CoreBalanceInquiryEbt inquiry = new CoreBalanceInquiryEbt();
		inquiry.setCardNumber("5077031234567890");
		inquiry.setExpiryDate("1230");
		inquiry.setEncryptedPinBlock("ABCDEF0123456789");
		inquiry.setPinBlockKsn("FFFF9876543210E00002");
		terminal.processBalanceInquiry(inquiry);
		CoreResponse response = (CoreResponse) await("onBalanceInquiryRetrieved")[0];
		// BigDecimal.equals also compares scale, so only a balance of exactly 150.00 matches;
		// 150.0 would not.
		assertTrue(response.getBalanceAmount().stream().anyMatch(b -> new BigDecimal("150.00").equals(b.getBalanceAmount())));
	}

	@Test
	public void reversal() throws Exception {
		String uniqueRef = keyedSale("41.00").getUniqueRef();
		// The reversal names the sale's unique reference, and the answer carries the same one
		// back.
		terminal.processReversal(new CoreReversal(uniqueRef));
		CoreResponse response = (CoreResponse) await("onReversalRetrieved")[0];
		assertEquals("A", response.getCode());
		assertEquals(uniqueRef, response.getUniqueRef());
	}

	@Test
	public void transactionUpdate() throws Exception {
		String uniqueRef = keyedSale("42.00").getUniqueRef();
		// Adds an email and a phone number to an existing sale. Like amountAdjust, it ends with
		// onRequestUpdateResponse.
		terminal.updateTransaction(new CoreUpdate(uniqueRef, "jane@mail.test", "5550100"));
		CoreResponse response = (CoreResponse) await("onRequestUpdateResponse")[0];
		assertEquals("A", response.getCode());
		assertEquals(uniqueRef, response.getUniqueRef());
	}

	@Test
	public void amountAdjust() throws Exception {
		// Adjusting a 42.00 sale by 3.00 gives an authorized amount of 45.00, so the adjustment is
		// added to the sale's amount.
		terminal.adjustAmount(keyedSale("42.00").getUniqueRef(), new BigDecimal("3.00"));
		CoreResponse response = (CoreResponse) await("onRequestUpdateResponse")[0];
		assertEquals("Amount adjustment performed successfully.", response.getDescription());
		assertEquals(new BigDecimal("45.00"), response.getAuthorizedAmount());
	}

	@Test
	public void settingsUpdate() throws Exception {
		CoreTax tax = new CoreTax();
		tax.setName("City tax");
		tax.setPercentage(new BigDecimal("2.5"));
		CoreTip tip = new CoreTip();
		tip.setTipType(TipType.FIXED_AMOUNT);
		tip.setAmount(new BigDecimal("2.00"));
		CoreTerminalUpdate update = new CoreTerminalUpdate();
		// The tax and the tip go in one setting-create list. Success arrives as an onMessage,
		// after which getSettings lists both.
		update.setSettingCreate(new ArrayList<>(List.of(tax, tip)));
		terminal.updateSettings(update);
		assertEquals(CoreMessage.SETTINGS_UPDATE_SUCCESSFUL, await("onMessage")[0]);
		assertTrue(terminal.getSettings().getTaxList().stream().anyMatch(t -> "City tax".equals(((CoreTax) t).getName())));
		// compareTo is used instead of equals, so a tip of 2.0 or 2.00 both match.
		assertTrue(terminal.getSettings().getTipList().stream().anyMatch(t -> ((CoreTip) t).getAmount() != null
				&& ((CoreTip) t).getAmount().compareTo(new BigDecimal("2.00")) == 0));
	}

	@Test
	public void transactionList() throws Exception {
		String uniqueRef = keyedSale("43.00").getUniqueRef();
		terminal.getTransactions();
		CoreTransactions list = (CoreTransactions) await("onTransactionListResponse")[0];
		// The list must include the sale made just before, found by its unique reference.
		assertTrue(list.getTransactions().stream().anyMatch(t -> uniqueRef.equals(t.getUniqueRef())));
	}

	@Test
	public void transactionListCarriesTheLoginToken() throws Exception {
		BlockingQueue<String> tokens = new LinkedBlockingQueue<>();
		// A local HTTP server on a free port takes the reporting request and records its
		// authentication-token header. String.valueOf turns a missing header into the text null.
		HttpServer reporting = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		reporting.createContext("/", exchange -> {
			tokens.add(String.valueOf(exchange.getRequestHeaders().getFirst("authentication-token")));
			// A length of 0 makes the JDK server send a chunked body of any length.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("{\"transactionSummary\":[]}".getBytes());
			exchange.close();
		});
		reporting.start();
		// Points the terminal at the recording server and sets a login token that the list request
		// must carry.
		terminal.setUrl("http://localhost:" + reporting.getAddress().getPort());
		terminal.setToken("token-1");
		try {
			terminal.getTransactions();
			await("onTransactionListResponse");
			assertEquals("token-1", tokens.poll());
		} finally {
			// Clears the token and points the terminal back at the shared gateway for later tests.
			terminal.setToken(null);
			terminal.setUrl(gateway.url());
			reporting.stop(0);
		}
	}

	@Test
	public void closeBatch() throws Exception {
		terminal.closeTransactionsBatch();
		assertNotNull(((CoreCloseBatchResponse) await("onRequestCloseBatchResponse")[0]).getBatchTime());
	}

	@Test
	public void securedLoginUrlOpens() throws Exception {
		terminal.requestSecuredUrl("http://shop.test/back");
		String url = (String) await("onLoginUrlRetrieved")[0];
		// The login URL uses the gateway's /authentication path, as CoreTerminal.setUrl builds it,
		// with the terminal id as the first parameter and a digest parameter present.
		assertTrue(url, url.startsWith(gateway.url() + "/authentication?terminalId=" + TID + "&") && url.contains("&digest="));
		assertEquals(200, ((HttpURLConnection) URI.create(url).toURL().openConnection()).getResponseCode());
	}

	@Test
	public void secureCardRegisterEditRetrieveDelete() throws Exception {
		CoreKeyedSecureCard keyed = new CoreKeyedSecureCard();
		keyed.setCardNumber("4111111111111111");
		keyed.setExpiryDate("1230");
		CoreSecureCard card = new CoreSecureCard();
		card.setMerchantReference("customer-1");
		card.setCoreTokenMethod(new CoreTokenMethod());
		card.getCoreTokenMethod().setKeyedSecureCard(keyed);
		// Register, edit, retrieve and delete each end with onSecureCardResponse, so each await
		// must come before the next call or it would read the wrong answer.
		terminal.registerSecureCard(card);
		String reference = ((CoreSecureCardResponse) await("onSecureCardResponse")[0]).getSecureCardReference();
		assertNotNull(reference);
		card.setEmail("jane@mail.test");
		terminal.editSecureCard(card);
		await("onSecureCardResponse");
		terminal.retrieveSecureCard("customer-1");
		// Retrieval is by merchant reference and must return the same secure card reference and
		// the edited email.
		CoreSecureCardResponse retrieved = (CoreSecureCardResponse) await("onSecureCardResponse")[0];
		assertEquals(reference, retrieved.getSecureCardReference());
		assertEquals("jane@mail.test", retrieved.getCoreSecureCard().getEmail());
		terminal.deleteSecureCard(card);
		assertEquals(reference, ((CoreSecureCardResponse) await("onSecureCardResponse")[0]).getSecureCardReference());
	}

	@Test
	public void offlineTerminalGoesBackOnlineOnlyWhenTheGatewayAnswers() throws Exception {
		// The health-check URL is given as a system property. It is the address checked when
		// leaving offline mode.
		System.setProperty("corepay.healthCheckUrl", gateway.url() + "/healthCheck");
		assertTrue(terminal.setOfflineMode(true));
		int port = gateway.port();
		// With the gateway stopped, the health check cannot be answered, so leaving offline mode
		// returns false and the terminal stays offline.
		gateway.stop();
		try {
			assertFalse(terminal.setOfflineMode(false));
			assertTrue(terminal.getOfflineMode());
		} finally {
			// Restarting on the same port keeps gateway.url() and the health-check URL valid for
			// the final step and for later tests.
			gateway = GatewayStandIn.start(port);
		}
		assertTrue(terminal.setOfflineMode(false));
		assertFalse(terminal.getOfflineMode());
	}

	@Test
	public void logLevelFiltersTheLogListener() throws Exception {
		List<String> lines = new CopyOnWriteArrayList<>();
		terminal.registerLogListener((message, level) -> lines.add(level + " " + message));
		try {
			// At LEVEL_ERROR the info line from getSdkVersion is dropped, while the refusal of the
			// EBT sale is still logged as an error line.
			terminal.setLogLevel(LogLevel.LEVEL_ERROR);
			assertEquals(LogLevel.LEVEL_ERROR, terminal.getLogLevel());
			terminal.getSdkVersion();
			terminal.processSale(new CoreSaleEbt(BigDecimal.ONE));   // refused, with an error line
			assertEquals(CoreError.ERROR_FEATURE_NOT_SUPPORTED, await("onError")[0]);
			assertTrue(lines.toString(), lines.contains("LEVEL_ERROR processSale: CoreSaleEbt not supported"));
			assertFalse(lines.toString(), lines.toString().contains("getSdkVersion"));
			// Back at LEVEL_INFO, the same getSdkVersion call reaches the listener.
			terminal.setLogLevel(LogLevel.LEVEL_INFO);
			terminal.getSdkVersion();
			assertTrue(lines.toString(), lines.contains("LEVEL_INFO TerminalBase:  getSdkVersion"));
		} finally {
			terminal.setLogLevel(LogLevel.LEVEL_INFO);
			terminal.registerLogListener(null);
		}
	}

	@Test
	public void logFileInWorkingFolder() throws Exception {
		Path file = Path.of("log_file.txt");
		Files.deleteIfExists(file);
		// With file debugging on, re-initializing the terminal writes its log to log_file.txt in
		// the working folder. The file is deleted before and after so only this run's lines are
		// read.
		AdminLogger.getInstance().setPrintToFileDebug(true);
		try {
			terminal.initialize(listener);
			terminal.getSdkVersion();
			assertTrue(Files.readString(file).contains("TerminalBase:  getSdkVersion"));
		} finally {
			AdminLogger.getInstance().setPrintToFileDebug(false);
			Files.deleteIfExists(file);
		}
	}
}
