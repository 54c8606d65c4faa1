// A merchant application's keyed sale through the terminal SDK: it reads payconfig.xml from the working folder
// (gateway URL, terminal id, secret), loads the terminal settings, sells 12.00 and prints every callback it gets.
// Run it from this folder, with the gateway stand-in started (README: "corepay gateway stand-in and the SDK example").
// With an argument IDTECH or INGENICO it connects that card reader (the stand-in reader in stubs/) and sells
// 12.00 through it, with the test card given to the reader stand-in.

import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleKeyed;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.admin.JavaTerminal;
import com.elvevo.core.common.contracts.CoreAPIListener;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.LogLevel;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class SaleExample {

	public static void main(String[] args) throws Exception {
		BlockingQueue<String> results = new LinkedBlockingQueue<>();
		AtomicReference<CoreSignature> signature = new AtomicReference<>();
		// CoreAPIListener has a method per callback; this one prints each callback and hands on the ones awaited below
		CoreAPIListener listener = (CoreAPIListener) Proxy.newProxyInstance(SaleExample.class.getClassLoader(),
				new Class<?>[] {CoreAPIListener.class}, (proxy, method, a) -> {
					switch (method.getName()) {
						case "equals": return proxy == a[0];
						case "hashCode": return System.identityHashCode(proxy);
						case "toString": return "SaleExample listener";
						case "onSettingsRetrieved":
							CoreSettings settings = (CoreSettings) a[0];
							System.out.println("onSettingsRetrieved: currency " + settings.getCurrency()
									+ ", merchant " + settings.getMerchantDetails().getName());
							break;
						case "onSaleResponse":
							CoreSaleResponse sale = (CoreSaleResponse) a[0];
							System.out.println("onSaleResponse: code " + sale.getCode() + " " + sale.getDescription()
									+ ", approval " + sale.getApprovalCode() + ", amount " + sale.getAuthorizedAmount()
									+ " " + sale.getCurrency() + ", card " + sale.getCardNumber() + ", uniqueRef "
									+ sale.getUniqueRef() + ", order " + sale.getOrderId());
							break;
						case "onSignatureRequired":
							signature.set((CoreSignature) a[0]);
						default:
							System.out.println(method.getName() + ": " + Arrays.toString(a));
					}
					results.add(method.getName());
					return null;
				});

		JavaTerminal terminal = JavaTerminal.getInstance();
		terminal.setLogLevel(LogLevel.LEVEL_ERROR);   // the SDK logs to the console: errors only
		terminal.initialize(listener);
		terminal.initWithConfiguration();
		if (!"onSettingsRetrieved".equals(results.poll(30, TimeUnit.SECONDS))) {
			System.exit(1);
		}

		if (args.length > 0) {
			HashMap<String, Object> params = new HashMap<>();
			if (args[0].equals("INGENICO")) {
				params.put("portName", "ttyACM0");   // the Ingenico terminal's serial port
				params.put("inputMethod", CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_KEYED);
			}
			terminal.initDevice(DeviceEnum.valueOf(args[0]), DeviceConnectionType.USB, params);
			if (!"onDeviceConnected".equals(results.poll(60, TimeUnit.SECONDS))) {
				System.exit(1);
			}
			terminal.processSale(new CoreSale(new BigDecimal("12.00")));
			String callback;
			while (!"onSaleResponse".equals(callback = results.poll(60, TimeUnit.SECONDS))) {
				if (callback == null) System.exit(1);
				if (callback.equals("onSignatureRequired")) {   // the card holder signs on the merchant's screen
					signature.get().setSignatureImage(new byte[] {1, 2, 3});
					terminal.submitSignature(signature.get());
				}
				if (callback.equals("onSelectApplication")) {   // printed above; the first of the card's applications
					terminal.submitApplication(0);
				}
			}
			terminal.releaseResources();
			System.exit(0);
		}

		CoreSaleKeyed sale = new CoreSaleKeyed(new BigDecimal("12.00"), null);
		sale.setCardHolderName("Jane Doe");
		sale.setCardType("VISA");
		sale.setCardNumber("4111 1111 1111 1111");
		sale.setExpiryDate("1230");
		sale.setCardCvv("123");
		terminal.processSale(sale);
		System.exit("onSaleResponse".equals(results.poll(30, TimeUnit.SECONDS)) ? 0 : 1);
	}
}
