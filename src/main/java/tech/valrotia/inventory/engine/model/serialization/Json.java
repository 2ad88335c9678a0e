/*
 * Converts the inventory Thrift structures to and from JSON text with org.json, using one nested
 * holder class per structure. Each holder pairs a public serialize/deserialize, which works on
 * strings, with private toJsonObject/fromJsonObject or toJsonArray/fromJsonArray, which work on
 * parsed trees. The list and composite holders call the private tree methods of sibling holders
 * directly, which Java allows inside one top-level class. A session therefore nests a document,
 * and the document nests a date object and an attribute array, all built in one pass and turned
 * into a string only once. Each holder's Keys class supplies names shared by the write and read
 * side, so renaming a key changes the stored format for both.
 */
package tech.valrotia.inventory.engine.model.serialization;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not instantiable; all functionality sits in the static nested holders below.
 */
public class Json
{
    private Json() {}
    
    /**
     * Stores the two option flags as a flat object with the keys route_enabled and update_cells.
     */
    public static class AddressedStorageOptions
    {
        private AddressedStorageOptions() {}
        
        public static String serialize(asap.api.thrift.inventory.AddressedStorageOptions options)
                throws JSONException
        {
            return toJsonObject(options).toString();
        }
        
        public static asap.api.thrift.inventory.AddressedStorageOptions deserialize(final String json)
                throws JSONException
        {
            // Parsing errors and missing keys both surface as JSONException from org.json; nothing
            // falls back to a default.
            return fromJsonObject(new JSONObject(json));
        }
        
        private static JSONObject toJsonObject(asap.api.thrift.inventory.AddressedStorageOptions options)
                throws JSONException
        {
            JSONObject json = new JSONObject();
            
            json.put(Keys.ROUTE_ENABLED, options.isRouteEnabled());
            json.put(Keys.UPDATE_CELLS, options.isUpdateCells());
            
            return json;
        }
        
        /**
         * Both keys are mandatory: getBoolean throws JSONException when a key is absent. The
         * values are passed by position, route flag first, so their order must match the Thrift
         * constructor's parameters.
         */
        private static asap.api.thrift.inventory.AddressedStorageOptions fromJsonObject(final JSONObject json)
                throws JSONException
        {
            return new asap.api.thrift.inventory.AddressedStorageOptions(
                    json.getBoolean(Keys.ROUTE_ENABLED),
                    json.getBoolean(Keys.UPDATE_CELLS));
        }
        
        /**
         * These names are used for both writing and reading, so a stored options string contains
         * exactly these keys.
         */
        private static class Keys
        {
            static String ROUTE_ENABLED = "route_enabled";
            static String UPDATE_CELLS = "update_cells";
        }
    }
    
    /**
     * Masks are stored as a plain JSON array of strings, keeping list order.
     */
    public static class BarcodesMasks
    {
        private BarcodesMasks() {}
        
        public static String serialize(List<String> masks)
                throws JSONException
        {
            return toJsonArray(masks).toString();
        }
        
        public static List<String> deserialize(String json)
                throws JSONException
        {
            return fromJsonArray(new JSONArray(json));
        }
        
        private static JSONArray toJsonArray(final List<String> masks)
                throws JSONException
        {
            // The array is built from the list's elements in iteration order.
            return new JSONArray(masks);
        }
        
        private static List<String> fromJsonArray(final JSONArray json)
                throws JSONException
        {
            List<String> masks = new ArrayList<String>(json.length());
            
            for (int i = 0; i < json.length(); ++i)
            {
                // Index order is preserved, so the first mask in the stored array is still first
                // in the returned list.
                masks.add(json.getString(i));
            }
            
            return masks;
        }
    }
    
    /**
     * Array form of descriptors, delegating each element to the single-descriptor holder so that
     * both forms share one object layout.
     */
    public static class AttributeDescriptors
    {
        private AttributeDescriptors() {}
        
        public static String serialize(List<asap.api.thrift.inventory.AttributeDescriptor> descriptors)
                throws JSONException
        {
            return toJsonArray(descriptors).toString();
        }
        
        public static List<asap.api.thrift.inventory.AttributeDescriptor> deserialize(String json)
                throws JSONException
        {
            return fromJsonArray(new JSONArray(json));
        }
        
        private static JSONArray toJsonArray(final List<asap.api.thrift.inventory.AttributeDescriptor> descriptors)
                throws JSONException
        {
            JSONArray json = new JSONArray();
            
            for (asap.api.thrift.inventory.AttributeDescriptor descriptor: descriptors)
            {
                // Each descriptor becomes a nested {name, primary} object rather than a string, so
                // the result is a single JSON tree.
                json.put(AttributeDescriptor.toJsonObject(descriptor));
            }
            
            return json;
        }
        
        private static List<asap.api.thrift.inventory.AttributeDescriptor> fromJsonArray(final JSONArray json)
                throws JSONException
        {
            List<asap.api.thrift.inventory.AttributeDescriptor> descriptors = new ArrayList<asap.api.thrift.inventory.AttributeDescriptor>(json.length());
            
            for (int i = 0; i < json.length(); ++i)
            {
                // getJSONObject throws JSONException for an element that is not an object, which
                // aborts the whole list instead of skipping that element.
                JSONObject object = json.getJSONObject(i);
                
                descriptors.add(AttributeDescriptor.fromJsonObject(object));
            }
            
            return descriptors;
        }
    }
    
    public static class AttributeDescriptor
    {
        private AttributeDescriptor() {}
        
        public static String serialize(asap.api.thrift.inventory.AttributeDescriptor descriptor)
                throws JSONException
        {
            return toJsonObject(descriptor).toString();
        }
        
        public static asap.api.thrift.inventory.AttributeDescriptor deserialize(String json)
                throws JSONException
        {
            return fromJsonObject(new JSONObject(json));
        }
        
        private static JSONObject toJsonObject(asap.api.thrift.inventory.AttributeDescriptor descriptor)
                throws JSONException
        {
            JSONObject json = new JSONObject();
            
            json.put(Keys.NAME, descriptor.getName());
            json.put(Keys.PRIMARY, descriptor.isPrimary());
            
            return json;
        }
        
        private static asap.api.thrift.inventory.AttributeDescriptor fromJsonObject(JSONObject json)
                throws JSONException
        {
            // Name and primary are both required and are passed positionally, name first.
            return new asap.api.thrift.inventory.AttributeDescriptor(
                    json.getString(Keys.NAME),
                    json.getBoolean(Keys.PRIMARY));
        }
        
        private static class Keys
        {
            static String NAME = "name";
            static String PRIMARY = "primary";
        }
    }
    
    /**
     * Array form of attributes; InventoryDocument reuses its private tree methods to embed
     * attributes inside a document.
     */
    public static class Attributes
    {
        private Attributes() {}
        
        public static String serialize(List<asap.api.thrift.inventory.Attribute> attributes)
                throws JSONException
        {
            return toJsonArray(attributes).toString();
        }
        
        public static List<asap.api.thrift.inventory.Attribute> deserialize(String json)
                throws JSONException
        {
            return fromJsonArray(new JSONArray(json));
        }
        
        private static JSONArray toJsonArray(final List<asap.api.thrift.inventory.Attribute> attributes)
                throws JSONException
        {
            JSONArray json = new JSONArray();
            
            for (asap.api.thrift.inventory.Attribute attribute: attributes)
            {
                json.put(Attribute.toJsonObject(attribute));
            }
            
            return json;
        }
        
        private static List<asap.api.thrift.inventory.Attribute> fromJsonArray(final JSONArray json)
                throws JSONException
        {
            List<asap.api.thrift.inventory.Attribute> attributes = new ArrayList<asap.api.thrift.inventory.Attribute>(json.length());
            
            for (int i = 0; i < json.length(); ++i)
            {
                JSONObject object = json.getJSONObject(i);
                
                attributes.add(Attribute.fromJsonObject(object));
            }
            
            return attributes;
        }
    }
    
    /**
     * Single attribute holder, stored as an object with an optional guid and a mandatory value.
     */
    public static class Attribute
    {
        private Attribute() {}
        
        public static String serialize(asap.api.thrift.inventory.Attribute attribute)
                throws JSONException
        {
            return toJsonObject(attribute).toString();
        }
        
        public static asap.api.thrift.inventory.Attribute deserialize(String json)
                throws JSONException
        {
            return fromJsonObject(new JSONObject(json));
        }
        
        private static JSONObject toJsonObject(final asap.api.thrift.inventory.Attribute attribute)
                throws JSONException
        {
            JSONObject json = new JSONObject();
            
            // org.json removes a key when the value put is null, so an attribute with no guid is
            // written with only its value.
            json.put(Keys.GUID, attribute.getGuid());
            json.put(Keys.VALUE, attribute.getValue());
            
            return json;
        }
        
        private static asap.api.thrift.inventory.Attribute fromJsonObject(final JSONObject json)
                throws JSONException
        {
            asap.api.thrift.inventory.Attribute attribute = new asap.api.thrift.inventory.Attribute();
            
            // optString with a null default turns an absent guid back into null, matching the
            // omission on write, while getString makes value mandatory.
            attribute.setGuid(json.optString(Keys.GUID, null));
            attribute.setValue(json.getString(Keys.VALUE));
            
            return attribute;
        }
        
        private static class Keys
        {
            static String GUID = "guid";
            static String VALUE = "value";
        }
    }
    
    /**
     * Date and time stored as six separate numeric fields instead of a formatted string, so no
     * locale or pattern is involved.
     */
    public static class DateTime
    {
        private DateTime() {}
        
        public static String serialize(asap.api.thrift.types.DateTime dateTime)
                throws JSONException
        {
            return toJsonObject(dateTime).toString();
        }
        
        public static asap.api.thrift.types.DateTime deserialize(String json)
                throws JSONException
        {
            return fromJsonObject(new JSONObject(json));
        }
        
        private static JSONObject toJsonObject(asap.api.thrift.types.DateTime dateTime)
                throws JSONException
        {
            JSONObject json = new JSONObject();
            
            // No range checks happen on write; each field is written as its plain number.
            json.put(Keys.YEAR, dateTime.getYear());
            json.put(Keys.MONTH, dateTime.getMonth());
            json.put(Keys.DAY, dateTime.getDay());
            json.put(Keys.HOUR, dateTime.getHour());
            json.put(Keys.MINUTE, dateTime.getMinute());
            json.put(Keys.SECOND, dateTime.getSecond());
            
            return json;
        }
        
        private static asap.api.thrift.types.DateTime fromJsonObject(final JSONObject json)
                throws JSONException
        {
            // The byte casts wrap silently outside -128..127, so a stored month of 200 reads back
            // as -56. Real calendar fields all fit, so actual dates round-trip exactly, and the
            // year stays an int.
            return new asap.api.thrift.types.DateTime(
                    json.getInt(Keys.YEAR),
                    (byte) json.getInt(Keys.MONTH),
                    (byte) json.getInt(Keys.DAY),
                    (byte) json.getInt(Keys.HOUR),
                    (byte) json.getInt(Keys.MINUTE),
                    (byte) json.getInt(Keys.SECOND));
        }
        
        private static class Keys
        {
            static String YEAR = "year";
            static String MONTH = "month";
            static String DAY = "day";
            static String HOUR = "hour";
            static String MINUTE = "minute";
            static String SECOND = "second";
        }
    }
    
    /**
     * Top-level session holder; its tree embeds the whole document, so one string carries the
     * user, the profile and every attribute value.
     */
    public static class InventorySession
    {
        private InventorySession() {}
        
        public static String serialize(asap.api.thrift.inventory.InventorySession session)
                throws JSONException
        {
            return toJsonObject(session).toString();
        }
        
        public static asap.api.thrift.inventory.InventorySession deserialize(String json)
                throws JSONException
        {
            return fromJsonObject(new JSONObject(json));
        }
        
        private static JSONObject toJsonObject(final asap.api.thrift.inventory.InventorySession session)
                throws JSONException
        {
            JSONObject json = new JSONObject();
            
            // A null user is omitted by put and restored as null by optString on read. Profile and
            // document remain mandatory.
            json.put(Keys.USER, session.getUser());
            json.put(Keys.PROFILE, session.getProfile());
            // The document is embedded as a nested object, not as a string, keeping the output one
            // JSON tree.
            json.put(Keys.DOCUMENT, InventoryDocument.toJsonObject(session.getDocument()));
            
            return json;
        }
        
        private static asap.api.thrift.inventory.InventorySession fromJsonObject(final JSONObject json)
                throws JSONException
        {
            asap.api.thrift.inventory.InventorySession session = new asap.api.thrift.inventory.InventorySession();
            
            session.setUser(json.optString(Keys.USER, null));
            session.setProfile(json.getString(Keys.PROFILE));
            // getJSONObject throws when the document key is missing or is not an object, so a
            // session is never built without its document.
            session.setDocument(InventoryDocument.fromJsonObject(json.getJSONObject(Keys.DOCUMENT)));
            
            return session;
        }
        
        private static class Keys
        {
            static String USER = "user";
            static String PROFILE = "profile";
            static String DOCUMENT = "document";
        }
    }
    
    /**
     * Document holder that composes the DateTime and Attributes holders for its nested fields.
     */
    public static class InventoryDocument
    {
        private InventoryDocument() {}
        
        public static String serialize(asap.api.thrift.inventory.InventoryDocument document)
                throws JSONException
        {
            return toJsonObject(document).toString();
        }
        
        public static asap.api.thrift.inventory.InventoryDocument deserialize(String json)
                throws JSONException
        {
            return fromJsonObject(new JSONObject(json));
        }
        
        private static JSONObject toJsonObject(final asap.api.thrift.inventory.InventoryDocument document)
                throws JSONException
        {
            JSONObject json = new JSONObject();
            
            json.put(Keys.CODE, document.getCode());
            json.put(Keys.DATE, DateTime.toJsonObject(document.getDate()));
            // The result looks like
            // {"code":...,"date":{"year":...,...},"attributes":[{"guid":...,"value":...}]}, with
            // the date and attributes nested through the sibling holders.
            json.put(Keys.ATTRIBUTES, Json.Attributes.toJsonArray(document.getAttributes()));
            
            return json;
        }
        
        private static asap.api.thrift.inventory.InventoryDocument fromJsonObject(final JSONObject json)
                throws JSONException
        {
            // Arguments go positionally as code, date, attributes. All three keys must exist,
            // otherwise JSONException is thrown before any object is built.
            return new asap.api.thrift.inventory.InventoryDocument(
                    json.getString(Keys.CODE),
                    DateTime.fromJsonObject(json.getJSONObject(Keys.DATE)),
                    Json.Attributes.fromJsonArray(json.getJSONArray(Keys.ATTRIBUTES)));
        }
        
        /**
         * Shared by the writer and reader above, and also fixes the layout that nested sessions
         * contain.
         */
        private static class Keys
        {
            static String CODE = "code";
            static String DATE = "date";
            static String ATTRIBUTES = "attributes";
        }
    }
}
