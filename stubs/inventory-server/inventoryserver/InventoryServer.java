// Stand-in for the company's accounting and inventory servers, which can't be had here: serves
// AccountingService and InventoryService over Thrift (binary protocol, plain sockets) on the
// loopback address, with users, profiles, documents and inventory data read from data.json
// beside it. Sessions and counted amounts live in memory.
//
// Run: mvn -q test-compile exec:java@inventory-server [-Dexec.args="ACCOUNTING_PORT INVENTORY_PORT DATA_FILE"]
package inventoryserver;

import asap.api.thrift.AuthorizationMethod;
import asap.api.thrift.ConnectionToken;
import asap.api.thrift.Credentials;
import asap.api.thrift.ResponseStatus;
import asap.api.thrift.StatusCode;
import asap.api.thrift.accounting.AccessRules;
import asap.api.thrift.accounting.AccountingService;
import asap.api.thrift.accounting.AuthorizeResponse;
import asap.api.thrift.accounting.InventoryAccessRules;
import asap.api.thrift.accounting.InventoryProfile;
import asap.api.thrift.accounting.User;
import asap.api.thrift.inventory.AddressedStorageOptions;
import asap.api.thrift.inventory.Attribute;
import asap.api.thrift.inventory.AttributeDescriptor;
import asap.api.thrift.inventory.Cell;
import asap.api.thrift.inventory.DismissInventoryResponse;
import asap.api.thrift.inventory.FetchInventoryDataResponse;
import asap.api.thrift.inventory.GetInventoryDocumentsResponse;
import asap.api.thrift.inventory.InventoryDocument;
import asap.api.thrift.inventory.InventoryDocumentFilter;
import asap.api.thrift.inventory.InventoryService;
import asap.api.thrift.inventory.InventorySession;
import asap.api.thrift.inventory.NomenclatureItem;
import asap.api.thrift.inventory.Options;
import asap.api.thrift.inventory.PushInventoryDataResponse;
import asap.api.thrift.inventory.ResetInventoryResponse;
import asap.api.thrift.inventory.TestConnectionResponse;
import asap.api.thrift.types.DateTime;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.thrift.TProcessor;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventoryServer implements AccountingService.Iface, InventoryService.Iface {
    public static final int DEFAULT_ACCOUNTING_PORT = 9090;
    public static final int DEFAULT_INVENTORY_PORT = 9091;
    public static final String DEFAULT_DATA_FILE = "stubs/inventory-server/data.json";

    private final JSONObject data;
    // Open sessions: session id -> document code.
    private final Map<String, String> sessions = new HashMap<>();
    private TServer accountingServer;
    private TServer inventoryServer;
    private int accountingPort;
    private int inventoryPort;

    public InventoryServer(String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        InventoryServer server = new InventoryServer(args.length > 2 ? args[2] : DEFAULT_DATA_FILE);
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_ACCOUNTING_PORT,
                args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_INVENTORY_PORT);
        System.out.println("Accounting on 127.0.0.1:" + server.getAccountingPort()
                + ", inventory on 127.0.0.1:" + server.getInventoryPort());
        Thread.currentThread().join();
    }

    /** Port 0 takes a free port. Returns once both services accept connections. */
    public void start(int accountingPort, int inventoryPort) throws Exception {
        TServerSocket accountingSocket = listen(accountingPort);
        TServerSocket inventorySocket = listen(inventoryPort);
        this.accountingPort = accountingSocket.getServerSocket().getLocalPort();
        this.inventoryPort = inventorySocket.getServerSocket().getLocalPort();
        accountingServer = serve(accountingSocket, new AccountingService.Processor<>(this));
        inventoryServer = serve(inventorySocket, new InventoryService.Processor<>(this));
    }

    public void stop() {
        accountingServer.stop();
        inventoryServer.stop();
    }

    public int getAccountingPort() {
        return accountingPort;
    }

    public int getInventoryPort() {
        return inventoryPort;
    }

    private static TServerSocket listen(int port) throws TTransportException {
        return new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    private static TServer serve(TServerSocket socket, TProcessor processor) throws InterruptedException {
        final TServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(processor));
        Thread thread = new Thread(server::serve);
        thread.setDaemon(true);
        thread.start();
        while (!server.isServing()) {
            Thread.sleep(10);
        }
        return server;
    }

    // Data ---------------------------------------------------------------------------------------

    /**
     * The counted amount the server holds for the document's first item with this barcode and,
     * when given, these attribute values.
     */
    public synchronized long getActualAmount(String documentCode, String barcode, String... attributes) throws JSONException {
        JSONArray items = findDocument(documentCode).getJSONObject("inventory").getJSONArray("items");
        for (int i = 0; i < items.length(); ++i) {
            if (strings(items.getJSONObject(i).getJSONArray("barcodes")).contains(barcode)
                    && (attributes.length == 0 || hasAttributes(items.getJSONObject(i), Arrays.asList(attributes)))) {
                return items.getJSONObject(i).getLong("actual");
            }
        }
        return -1;
    }

    public synchronized boolean isSessionOpen(String documentCode) {
        return sessions.containsValue(documentCode);
    }

    private JSONObject findDocument(String documentCode) throws JSONException {
        JSONArray profiles = data.getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); ++i) {
            JSONArray documents = profiles.getJSONObject(i).getJSONArray("documents");
            for (int j = 0; j < documents.length(); ++j) {
                if (documents.getJSONObject(j).getString("code").equals(documentCode)) {
                    return documents.getJSONObject(j);
                }
            }
        }
        return null;
    }

    private JSONObject findProfile(String profileCode) throws JSONException {
        JSONArray profiles = data.getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); ++i) {
            if (profiles.getJSONObject(i).getString("code").equals(profileCode)) {
                return profiles.getJSONObject(i);
            }
        }
        return null;
    }

    /** The user these credentials name, or null. */
    private JSONObject findUser(Credentials credentials) throws JSONException {
        if (credentials == null) {
            return null;
        }
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); ++i) {
            JSONObject user = users.getJSONObject(i);
            String secret = credentials.getMethod() == AuthorizationMethod.BARCODE
                    ? user.getString("badge")
                    : Hex.encodeHexString(DigestUtils.sha1(user.getString("login") + user.getString("password")))
                         .substring(0, 16).toUpperCase();
            if (secret.equals(credentials.getSecret())) {
                return user;
            }
        }
        return null;
    }

    private static Set<String> strings(JSONArray array) throws JSONException {
        Set<String> result = new HashSet<>();
        for (int i = 0; i < array.length(); ++i) {
            result.add(array.getString(i));
        }
        return result;
    }

    /** Whether the stored item has exactly these attribute values, in order. */
    private static boolean hasAttributes(JSONObject item, List<String> values) throws JSONException {
        return item.getJSONArray("attributes").toString().equals(new JSONArray(values).toString());
    }

    private static List<Attribute> attributes(JSONArray values) throws JSONException {
        List<Attribute> result = new ArrayList<>();
        for (int i = 0; i < values.length(); ++i) {
            result.add(new Attribute().setValue(values.getString(i)));
        }
        return result;
    }

    private static List<AttributeDescriptor> descriptors(JSONArray array) throws JSONException {
        List<AttributeDescriptor> result = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            result.add(new AttributeDescriptor(array.getJSONObject(i).getString("name"), array.getJSONObject(i).getBoolean("primary")));
        }
        return result;
    }

    private static Cell cell(JSONObject json) throws JSONException {
        return new Cell(json.getString("guid"), json.getString("barcode"), json.getString("description"));
    }

    private static LocalDateTime date(JSONObject document) throws JSONException {
        return LocalDateTime.now().withNano(0).minusDays(document.getInt("daysAgo")).minusMinutes(document.optInt("minutesAgo"));
    }

    private static InventoryDocument document(JSONObject json) throws JSONException {
        LocalDateTime date = date(json);
        return new InventoryDocument(json.getString("code"),
                new DateTime(date.getYear(), (byte) date.getMonthValue(), (byte) date.getDayOfMonth(),
                        (byte) date.getHour(), (byte) date.getMinute(), (byte) date.getSecond()),
                attributes(json.getJSONArray("attributes")));
    }

    // Checks ---------------------------------------------------------------------------------------

    private static ResponseStatus status(StatusCode code, String message) {
        ResponseStatus status = new ResponseStatus(code);
        return message == null ? status : status.setMessage(message);
    }

    /** sha256(sha256(upper(deviceId) + "inventory") + salt), as the app builds it. */
    private static boolean isTokenValid(ConnectionToken token) {
        if (token == null || token.getToken() == null || token.getDeviceId() == null) {
            return false;
        }
        byte[] key = DigestUtils.sha256(token.getDeviceId().toUpperCase() + "inventory");
        byte[] salt = token.getToken().getSalt();
        byte[] salted = Arrays.copyOf(key, key.length + salt.length);
        System.arraycopy(salt, 0, salted, key.length, salt.length);
        return Arrays.equals(DigestUtils.sha256(salted), token.getToken().getDigest());
    }

    /** Null when the token's user may use the profile, else the refusal. */
    private ResponseStatus checkAccess(ConnectionToken token, String profileCode) throws JSONException {
        if (!isTokenValid(token)) {
            return status(StatusCode.ERROR, "Invalid security token");
        }
        JSONObject user = findUser(token.getCredentials());
        if (user == null) {
            return status(StatusCode.ERROR, "Unknown user");
        }
        if (!strings(user.getJSONArray("profiles")).contains(profileCode) || findProfile(profileCode) == null) {
            return status(StatusCode.ERROR, "Profile " + profileCode + " is not allowed");
        }
        return null;
    }

    // AccountingService ----------------------------------------------------------------------------

    @Override
    public synchronized AuthorizeResponse Authorize(ConnectionToken token) {
        try {
            if (!isTokenValid(token)) {
                return new AuthorizeResponse(status(StatusCode.ERROR, "Invalid security token"));
            }
            JSONObject user = findUser(token.getCredentials());
            if (user == null) {
                return new AuthorizeResponse(status(StatusCode.ERROR, "Wrong login, password or badge"));
            }
            List<InventoryProfile> profiles = new ArrayList<>();
            for (String code : strings(user.getJSONArray("profiles"))) {
                JSONObject profile = findProfile(code);
                InventoryProfile allowed = new InventoryProfile(code, profile.getString("name"));
                if (profile.has("description")) {
                    allowed.setDescription(profile.getString("description"));
                }
                profiles.add(allowed);
            }
            profiles.sort((lhs, rhs) -> lhs.getCode().compareTo(rhs.getCode()));
            User result = new User(user.getString("code"), new AccessRules().setInventory(new InventoryAccessRules(profiles)));
            return new AuthorizeResponse(status(StatusCode.OK, null)).setUser(result);
        } catch (JSONException ex) {
            return new AuthorizeResponse(status(StatusCode.ERROR, ex.getMessage()));
        }
    }

    // InventoryService -----------------------------------------------------------------------------

    @Override
    public TestConnectionResponse TestConnection(ConnectionToken token, int timeout) {
        return new TestConnectionResponse(isTokenValid(token)
                ? status(StatusCode.OK, null)
                : status(StatusCode.ERROR, "Invalid security token"));
    }

    @Override
    public synchronized GetInventoryDocumentsResponse GetInventoryDocuments(ConnectionToken token, String profileCode,
            InventoryDocumentFilter filter, int timeout) {
        try {
            ResponseStatus refusal = checkAccess(token, profileCode);
            if (refusal != null) {
                return new GetInventoryDocumentsResponse(refusal);
            }
            JSONObject profile = findProfile(profileCode);
            List<JSONObject> found = new ArrayList<>();
            JSONArray documents = profile.getJSONArray("documents");
            for (int i = 0; i < documents.length(); ++i) {
                JSONObject document = documents.getJSONObject(i);
                if (filter == null || !filter.isSetAge() || !date(document).isBefore(LocalDateTime.now().minusDays(filter.getAge()))) {
                    found.add(document);
                }
            }
            // Newest first.
            found.sort((lhs, rhs) -> {
                try {
                    return date(rhs).compareTo(date(lhs));
                } catch (JSONException ex) {
                    throw new IllegalStateException(ex);
                }
            });
            List<InventoryDocument> result = new ArrayList<>();
            for (JSONObject document : found) {
                if (filter != null && filter.isSetLimit() && result.size() >= filter.getLimit()) {
                    break;
                }
                result.add(document(document));
            }
            return new GetInventoryDocumentsResponse(status(StatusCode.OK, null))
                    .setDocuments(result)
                    .setAttributesDescriptors(descriptors(profile.getJSONArray("attributes")));
        } catch (JSONException ex) {
            return new GetInventoryDocumentsResponse(status(StatusCode.ERROR, ex.getMessage()));
        }
    }

    @Override
    public synchronized FetchInventoryDataResponse FetchInventoryData(ConnectionToken token, InventorySession session, int timeout) {
        try {
            ResponseStatus refusal = checkAccess(token, session.getProfile());
            if (refusal != null) {
                return new FetchInventoryDataResponse(refusal);
            }
            String documentCode = session.getDocument().getCode();
            JSONObject document = findDocument(documentCode);
            if (document == null) {
                return new FetchInventoryDataResponse(status(StatusCode.ERROR, "Unknown document " + documentCode));
            }
            if (sessions.containsValue(documentCode)) {
                return new FetchInventoryDataResponse(status(StatusCode.ERROR, "Document " + documentCode + " is already open"));
            }
            String sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, documentCode);

            JSONObject inventory = document.getJSONObject("inventory");
            JSONObject options = inventory.getJSONObject("options");
            Options result = new Options(
                    (byte) options.getInt("decimalPlaces"),
                    options.getBoolean("allowUnknownBarcodes"),
                    options.getBoolean("allowPlanExcess"),
                    options.getBoolean("alwaysAllowFractionalAmount"));
            if (options.has("weighableBarcodeMasks")) {
                JSONArray masks = options.getJSONArray("weighableBarcodeMasks");
                List<String> weighableBarcodeMasks = new ArrayList<>();
                for (int i = 0; i < masks.length(); ++i) {
                    weighableBarcodeMasks.add(masks.getString(i));
                }
                result.setWeighableBarcodeMasks(weighableBarcodeMasks);
            }
            FetchInventoryDataResponse response = new FetchInventoryDataResponse(status(StatusCode.OK, null).setSession(sessionId));
            Map<String, Cell> cells = new HashMap<>();
            if (options.has("addressedStorage")) {
                JSONObject addressed = options.getJSONObject("addressedStorage");
                result.setAddressedStorageOptions(new AddressedStorageOptions(addressed.getBoolean("routeEnabled"), addressed.getBoolean("updateCells")));
                JSONArray cellsJson = inventory.getJSONArray("cells");
                for (int i = 0; i < cellsJson.length(); ++i) {
                    Cell cell = cell(cellsJson.getJSONObject(i));
                    cells.put(cell.getGuid(), cell);
                }
                response.setCells(new ArrayList<>(cells.values()));
            }
            List<NomenclatureItem> nomenclature = new ArrayList<>();
            JSONArray items = inventory.getJSONArray("items");
            for (int i = 0; i < items.length(); ++i) {
                JSONObject item = items.getJSONObject(i);
                NomenclatureItem nomenclatureItem = new NomenclatureItem(strings(item.getJSONArray("barcodes")),
                        item.getLong("actual"), item.getLong("planned"), 0L, item.optBoolean("weighable"),
                        attributes(item.getJSONArray("attributes")));
                if (item.has("cell")) {
                    nomenclatureItem.setCell(cells.get(item.getString("cell")));
                }
                nomenclature.add(nomenclatureItem);
            }
            response.setOptions(result).setNomenclature(nomenclature);
            if (inventory.has("countableAttributes")) {
                response.setCountableAttributesDescriptors(descriptors(inventory.getJSONArray("countableAttributes")));
            }
            if (inventory.has("weighableAttributes")) {
                response.setWeighableAttributesDescriptors(descriptors(inventory.getJSONArray("weighableAttributes")));
            }
            return response;
        } catch (JSONException ex) {
            return new FetchInventoryDataResponse(status(StatusCode.ERROR, ex.getMessage()));
        }
    }

    @Override
    public synchronized PushInventoryDataResponse PushInventoryData(ConnectionToken token, InventorySession session,
            List<NomenclatureItem> items, int timeout) {
        try {
            if (!isTokenValid(token)) {
                return new PushInventoryDataResponse(status(StatusCode.ERROR, "Invalid security token"));
            }
            String documentCode = sessions.get(token.getSession());
            if (documentCode == null) {
                return new PushInventoryDataResponse(status(StatusCode.ERROR, "No open session"));
            }
            JSONArray known = findDocument(documentCode).getJSONObject("inventory").getJSONArray("items");
            List<NomenclatureItem> failedItems = new ArrayList<>();
            // Each count goes to the item with a shared barcode, the same attribute values and the same
            // cell; a known barcode that matches no item (a copy in another cell) adds the item as sent.
            for (NomenclatureItem item : items) {
                List<String> values = new ArrayList<>();
                for (Attribute attribute : item.getAttributes()) {
                    values.add(attribute.getValue());
                }
                String cell = item.isSetCell() ? item.getCell().getGuid() : null;
                boolean barcodeKnown = false;
                JSONObject target = null;
                for (int i = 0; i < known.length() && target == null; ++i) {
                    JSONObject candidate = known.getJSONObject(i);
                    Set<String> barcodes = strings(candidate.getJSONArray("barcodes"));
                    barcodes.retainAll(item.getBarcodes());
                    if (!barcodes.isEmpty()) {
                        barcodeKnown = true;
                        if (hasAttributes(candidate, values) && Objects.equals(candidate.optString("cell", null), cell)) {
                            target = candidate;
                        }
                    }
                }
                if (target != null) {
                    target.put("actual", target.getLong("actual") + item.getAmountDelta());
                } else if (barcodeKnown) {
                    JSONObject added = new JSONObject().put("barcodes", new JSONArray(item.getBarcodes()))
                            .put("planned", item.getPlannedAmount()).put("actual", item.getAmountDelta())
                            .put("weighable", item.isWeighable()).put("attributes", new JSONArray(values));
                    known.put(cell == null ? added : added.put("cell", cell));
                } else {
                    failedItems.add(item);
                }
            }
            sessions.remove(token.getSession());
            return new PushInventoryDataResponse(status(StatusCode.OK, null)).setFailedItems(failedItems);
        } catch (JSONException ex) {
            return new PushInventoryDataResponse(status(StatusCode.ERROR, ex.getMessage()));
        }
    }

    @Override
    public synchronized DismissInventoryResponse DismissInventory(ConnectionToken token, int timeout) {
        if (!isTokenValid(token)) {
            return new DismissInventoryResponse(status(StatusCode.ERROR, "Invalid security token"));
        }
        if (sessions.remove(token.getSession()) == null) {
            return new DismissInventoryResponse(status(StatusCode.ERROR, "No open session"));
        }
        return new DismissInventoryResponse(status(StatusCode.OK, null));
    }

    @Override
    public synchronized ResetInventoryResponse ResetInventory(ConnectionToken token, int timeout) {
        if (!isTokenValid(token)) {
            return new ResetInventoryResponse(status(StatusCode.ERROR, "Invalid security token"));
        }
        sessions.remove(token.getSession());
        return new ResetInventoryResponse(status(StatusCode.OK, null));
    }
}
