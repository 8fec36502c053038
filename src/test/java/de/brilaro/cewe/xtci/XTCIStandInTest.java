/*
 * Runs the app's XTCIService against OrderServerStandIn, an in-process order server that reads its
 * tables from stubs/xtci-server/data and writes into a temporary work folder. In start, each test
 * gets a fresh server on a free port and a connected service; stop destroys the service before it
 * stops the server. Helpers build order positions, addresses and requests. column reads the first
 * field of the data tables, so expected counts come from the same files the server serves. Several
 * tests open a second service with newService to check what the server kept across sessions, such
 * as users and orders.
 */
package de.brilaro.cewe.xtci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.brilaro.cewe.xtci.model.Address;
import de.brilaro.cewe.xtci.model.Country;
import de.brilaro.cewe.xtci.model.DeliveryType;
import de.brilaro.cewe.xtci.model.Group;
import de.brilaro.cewe.xtci.model.OrderDeclarationRequest;
import de.brilaro.cewe.xtci.model.OrderDeclarationResponse;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationRequest;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponse;
import de.brilaro.cewe.xtci.model.OrderFamilyCalculationResponseOrder;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.cewe.xtci.model.OrderPositionParts;
import de.brilaro.cewe.xtci.model.OrderingDetailsResponseContent;
import de.brilaro.cewe.xtci.model.PayMethod;
import de.brilaro.cewe.xtci.model.Price;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.Split;
import de.brilaro.cewe.xtci.model.Splits;
import de.brilaro.cewe.xtci.model.Upload;
import de.brilaro.cewe.xtci.model.UploadCtrlResponse;
import de.brilaro.cewe.xtci.model.order_info.OrderInfoList;
import de.brilaro.cewe.xtci.standin.OrderServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The app's order-server service (XTCIService over XTCIImpl) against the order server stand-in and its data folder.
 */
public class XTCIStandInTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private OrderServerStandIn server;
    private XTCIService service;
    /**
     * One client identity is shared by all services, so a second service from newService acts for
     * the same key account and client.
     */
    private final XTCIClientData client = XTCIClientData.create(4711, 55, "test-client", "1.0", Locale.GERMANY);

    @Before
    public void start() throws Exception {
        // Port 0 lets the server pick a free port, and newService learns it through
        // server.getUrl().
        server = OrderServerStandIn.start(0, new File("stubs/xtci-server/data"), tmp.newFolder("work"));
        service = newService();
    }

    /**
     * Creates a service for the current server and connects it. Each call opens its own session,
     * which tests use to check the server's state from a separate session.
     */
    private XTCIService newService() throws Exception {
        XTCIService s = XTCIService.createTest(XTCIServerData.create(server.getUrl(), server.getDtdUrl()), client);
        s.connect();
        return s;
    }

    @After
    public void stop() {
        service.destroy();
        server.stop();
    }

    /**
     * Reads a pipe-separated table, skipping comment lines that start with # as well as blank
     * lines, and collects the first field of each row. The first remaining row is dropped as a
     * header, so a file with a header and three rows yields three ids. A file with no rows at all
     * makes subList throw.
     */
    private static List<String> column(String table) throws Exception {
        List<String> ids = new ArrayList<>();
        for (String line : Files.readAllLines(new File("stubs/xtci-server/data", table).toPath())) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                ids.add(line.split("\\|")[0]);
            }
        }
        return ids.subList(1, ids.size());
    }

    /**
     * Builds a position for artId and quantity. Given a file, it adds one part of quantity 1 whose
     * single split names the file by its absolute path; that is the path the server later lists
     * for upload. Without a file, the position has no parts, which is enough for a price
     * calculation.
     */
    private static OrderPosition position(int artId, int quantity, File file) {
        OrderPosition p = new OrderPosition();
        p.setArtId(artId);
        p.setQuantity(quantity);
        if (file != null) {
            Split split = new Split();
            split.setFilename(file.getAbsolutePath());
            Splits splits = new Splits();
            splits.setSplits(Collections.singletonList(split));
            OrderPositionPart part = new OrderPositionPart();
            part.setArtId(artId);
            part.setQuantity(1);
            part.setSplits(splits);
            OrderPositionParts parts = new OrderPositionParts();
            parts.setParts(Collections.singletonList(part));
            p.setParts(parts);
        }
        return p;
    }

    private static Address address(String zip) {
        Address a = new Address();
        a.setFirstname("Anna");
        a.setLastname("Muster");
        a.setStreet("Hauptstr.");
        a.setZip(zip);
        a.setCity("Oldenburg");
        a.setIsoCountry("DE");
        return a;
    }

    /**
     * Numbers the positions from 1 in the order given, then sets delivery type 1 and pay method 3.
     * The generic type hands back the same request, so callers keep its concrete class.
     */
    private static <T extends OrderDeclarationRequest> T order(T r, OrderPosition... positions) {
        for (int i = 0; i < positions.length; i++) {
            positions[i].setPos(i + 1);
        }
        r.setOrderPositions(Arrays.asList(positions));
        r.setDeliveryType(new DeliveryType(1));
        r.setPayMethod(new PayMethod(3));
        return r;
    }

    @Test
    public void sessionAndOrderingDetailsFromTheData() throws Exception {
        // The session must still be valid, meaning its end lies after the current time.
        assertTrue(service.getSessionInfo().getSessionValidUntil().after(new Date()));
        OrderingDetailsResponseContent details = service.getOrderingDetails().getContent();
        List<String> countries = new ArrayList<>();
        for (Country c : details.getCountries().getCountries()) {
            countries.add(c.getId());
        }
        // Countries are compared as ordered id lists; the other tables are compared only by size.
        assertEquals(column("countries.txt"), countries);
        assertEquals(column("languages.txt").size(), details.getLanguages().getLanguages().size());
        assertEquals(column("currencies.txt").size(), details.getCurrencies().getCurrencies().size());
        assertEquals(column("paymethods.txt").size(), details.getPayMethods().getPaymethods().size());
        assertEquals(column("shipment-methods.txt").size(), details.getShipmentMethods().getMethods().size());
        assertEquals(column("groups.txt").size(), details.getGroups().getGroups().size());
    }

    @Test
    public void calculationIsThePriceListTimesQuantitiesPlusShipping() throws Exception {
        // The result is read by index, with index 0 multiplied by 3 for 6001 and index 1 by 2 for
        // 9001. So the articles must come back in the order they were asked for.
        PricelistResponse prices = service.getPricelistArtIds(null, null, Arrays.asList(6001, 9001));
        int expected = 0;
        for (int i = 0; i < 2; i++) {
            for (Price p : prices.getContent().getArticles().getArticles().get(i).getBasePrices().getPrices()) {
                // Only base prices with delivery type 1 and input source 1 count, matching the
                // delivery type 1 that order() sets. Each price is multiplied by its position's
                // quantity.
                if (p.getDeliveryType() == 1 && p.getInputSource() == 1) {
                    expected += p.getPrice() * (i == 0 ? 3 : 2);
                }
            }
        }
        OrderFamilyCalculationResponse calc = service.calculateOrder(
                order(new OrderFamilyCalculationRequest(), position(6001, 3, null), position(9001, 2, null)));
        assertEquals(expected, calc.getContent().getTotalProductsSum().getValue());
        int bills = 0;
        for (OrderFamilyCalculationResponseOrder o : calc.getContent().getOrders()) {
            bills += o.getBillSum().getValue();
        }
        // The two positions yield two orders. The total bill is the sum of their bills and must
        // exceed the product sum, the difference being the shipping.
        assertEquals(2, calc.getContent().getOrders().size());
        assertEquals(bills, calc.getContent().getTotalBillSum().getValue());
        assertTrue(bills > expected);
    }

    @Test
    public void declaredUploadedFinishedOrderIsReported() throws Exception {
        service.createUser("carla@example.org", "secret1", false);
        File photo = tmp.newFile("1_0.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        OrderDeclarationRequest declaration = order(new OrderDeclarationRequest(), position(6001, 1, photo));
        // Group 5 and a billing address with a five-digit zip complete the declaration. The
        // address-check test shows that a four-digit zip is refused.
        declaration.setGroup(new Group(5));
        declaration.setBillingAddress(address("26122"));
        OrderDeclarationResponse declared = service.declareOrder(declaration);
        OrderFamilyCalculationResponse calc = service.calculateOrder(
                order(new OrderFamilyCalculationRequest(), position(6001, 1, null)));
        // The declared bill must equal a calculation of the same single position without a file,
        // so parts and splits leave the price unchanged.
        assertEquals(calc.getContent().getTotalBillSum().getValue(), declared.getContent().getBillSum().getValue());

        // After declaring, startUpload lists the file named in the split. Once the entity is
        // uploaded and finishUpload closes the round, a new startUpload has nothing left, reported
        // either as no content or as an empty list.
        List<Upload> uploads = service.startUpload().getContent().getUploads();
        assertEquals(1, uploads.size());
        assertEquals(photo.getAbsolutePath(), uploads.get(0).getFilename().getValue());
        service.uploadEntity(uploads.get(0), null);
        service.finishUpload();
        UploadCtrlResponse again = service.startUpload();
        assertTrue(again.getContent() == null || again.getContent().getUploads().isEmpty());
        // finishOrder echoes the order id. A separate session then reads the order info, which
        // must show the order as SUBMITTED with the article of its position.
        String orderId = declared.getContent().getOrderId().getValue();
        assertEquals(orderId, service.finishOrder(orderId).getContent().getOrderId().getValue());

        OrderInfoList.Order info = newService().getOrderInfo(orderId).getOrders().get(0);
        assertEquals("SUBMITTED", info.status);
        assertEquals(6001, info.positions.get(0).art_id);
    }

    @Test
    public void addressCheckReadsTheAddressesBothWays() throws Exception {
        // The zip 26122 is accepted with code 0, while the four-digit zip 2612 gets code 14.
        assertEquals(0, service.checkAddress(address("26122")).getCode());
        assertEquals(14, service.checkAddress(address("2612")).getCode());
    }

    @Test
    public void loginWithWrongPasswordFails() throws Exception {
        // Login with the right password from a new session succeeds. With a wrong password the
        // server answers with error 2, the same code as for an unknown or inactive user.
        service.createUser("dirk@example.org", "right-one", false);
        newService().login("dirk@example.org", "right-one");
        try {
            newService().login("dirk@example.org", "wrong-one");
            fail("login with a wrong password must fail");
        } catch (XTCIException e) {
            assertEquals(XTCIException.XTCI_2_USERNOTEXISTSORINACTIVE, e.getErrorcode());
        }
    }

    @Test
    public void anEmailWithCapitalsRegistersAndARefusedChangeKeepsTheLogin() throws Exception {
        // The login is created with capital letters, which the final assertion expects to find
        // unchanged.
        service.createUser("Erik@Example.org", "erik-secret", false);
        try {
            // anna's login is taken, so the order server refuses the change
            service.updateUser("anna@example.org", "new-secret", false);
            fail("a taken login must be refused");
        } catch (XTCIException e) {
            assertEquals(XTCIException.XTCI_68_USERALREADYEXISTS, e.getErrorcode());
        }
        // After the refused change the session is refreshed. The user's login must still be the
        // one created, capitals included, so the refusal left the account as it was.
        service.updateSessionIfNeeded();
        assertEquals("Erik@Example.org", service.getUser().getContent().getLogin().getValue());
    }
}
