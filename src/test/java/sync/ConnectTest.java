/*
 * Checks Connect against the local service: readJson turns a response into a typed list of
 * customers, a Double or a Company, and with nothing listening on the port both readJson and
 * SendData return null instead of throwing.
 */
package sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.reflect.TypeToken;

import fina.main.ServiceFixture;

import java.net.ServerSocket;
import java.util.ArrayList;

import models.Company;
import models.Customer;

import org.json.JSONStringer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AccountingService;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	@After
	public void tearDown() {
		ServiceFixture.stop();
	}

	@Test
	public void readsATypedListAndSingleValues() throws Exception {
		ServiceFixture.start();
		// The base URL is the service root on the port the fixture's server got; each call is a
		// path below it.
		Connect connect = new Connect("http://127.0.0.1:" + ServiceFixture.service.getPort() + AccountingService.ROOT);
		ArrayList<Customer> customers = connect.readJson("GetCustomers/param=test", new TypeToken<ArrayList<Customer>>(){}.getType());
		assertEquals(4, customers.size());
		assertEquals("01001012345", customers.get(1).Code);
		assertEquals(Integer.valueOf(5), customers.get(1).Discount);
		// Arguments follow as path segments: product 101, store 1, then a date.
		Double rest = connect.readJson("GetProductRest/param=test/101/1/2024-01-01", Double.class);
		assertEquals(120.0, rest, 0);
		Company company = connect.readJson("GetCompanyData/param=test", Company.class);
		assertEquals("400000001", company.Code);
	}

	@Test
	public void closedPortGivesNull() throws Exception {
		int port;
		// Binding port 0 gets a free port; closing the socket before the calls leaves nothing
		// listening there, so the connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Connect connect = new Connect("http://127.0.0.1:" + port + AccountingService.ROOT);
		assertNull(connect.readJson("GetCompanyData/param=test", Company.class));
		assertNull(connect.SendData(new JSONStringer().object().endObject(), "SetOrder", Boolean.class));
	}
}
