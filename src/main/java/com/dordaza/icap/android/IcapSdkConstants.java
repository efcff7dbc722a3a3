/*
 * Shared string vocabulary for the SDK messages: action names that set a message's type, the keys
 * its fields are stored under, and the type names for data containers. Values are matched as exact
 * strings, so changing one changes what goes on the wire.
 */
package com.dordaza.icap.android;

public class IcapSdkConstants {

    /**
     * Action strings passed to the IcapSdkMessage constructor; IcapSdkBase sends Unregister,
     * Refresh, DataCall, Log, HidingApp, HideForm and ShowForm.
     */
    public static final String PNET_ACTION_REGISTER = "PNet.IcapSdk.Action.Register";
    public static final String PNET_ACTION_UNREGISTER = "PNet.IcapSdk.Action.Unregister";
    public static final String PNET_ACTION_REGISTRATION_COMPLETE = "PNet.IcapSdk.Action.RegistrationComplete";
    public static final String PNET_ACTION_REFRESH = "PNet.IcapSdk.Action.Refresh";
    public static final String PNET_ACTION_DATACALL = "PNet.IcapSdk.Action.DataCall";
    public static final String PNET_ACTION_ICAP_LOG = "PNet.IcapSdk.Action.Log";

    /**
     * Uses the "PNet.Icap" prefix, not "PNet.IcapSdk" like the other actions, so it is a different
     * string.
     */
    public static final String PNET_ACTION_EXIT = "PNet.Icap.Action.Exit";

    public static final String PNET_ACTION_HIDINGAPP = "PNet.IcapSdk.Action.HidingApp";

    public static final String PNET_ACTION_HIDEFORM = "PNet.IcapSdk.Action.HideForm";
    public static final String PNET_ACTION_SHOWFORM = "PNet.IcapSdk.Action.ShowForm";
    public static final String PNET_ACTION_NAVIGOREQUEST = "PNet.IcapSdk.Action.NavigoRequest";

    /**
     * Field keys for the form messages; the PenpalId key holds the same text as JSON_PENPAL_ID, so
     * both names write one key.
     */
    public static final String PNet_IcapSdk_Action_Forms_FormName = "FormName";
    public static final String PNet_IcapSdk_Action_Forms_PenpalId = "PenpalId";
    public static final String PNet_IcapSdk_Action_Forms_Priority = "Priority";

    // JSON data fields used in this SDK
    public static final String JSON_LOG_LEVEL = "LogLevel";
    public static final String JSON_LOG_MESSAGE = "LogMessage";
    public static final String JSON_PENPAL_ID = "PenpalId";
    /**
     * Lowercase keys, distinct in spelling from the capitalized keys above.
     */
    public static final String JSON_FIELD_DATA = "data";
    public static final String JSON_FIELD_GUID = "guid";

    public static final String JSON_FIELD_JSON = "json";
    public static final String JSON_FIELD_NAME = "name";
    public static final String JSON_FIELD_TIME = "time";

    /**
     * Three keys of a data container entry: its type, its key and its value.
     */
    public static final String DATA_CONTAINER_TYPE  = "type";
    public static final String DATA_CONTAINER_KEY   = "key";
    public static final String DATA_CONTAINER_VALUE = "value";

    // Data type names
    public static final String DATA_TYPE_EMPTY      = "Empty";
    /**
     * Type names are capitalized words, and "Empty" is itself one of them.
     */
    public static final String DATA_TYPE_BOOLEAN    = "Boolean";
    public static final String DATA_TYPE_STRING     = "String";
    public static final String DATA_TYPE_GUID       = "Guid";
    public static final String DATA_TYPE_DATETIME   = "DateTime";

    public static final String DATA_TYPE_BYTEARRAY  = "ByteArray";
    public static final String DATA_TYPE_CHAR       = "Char";

    public static final String DATA_TYPE_DECIMAL    = "Decimal";
    public static final String DATA_TYPE_SINGLE     = "Single";
    public static final String DATA_TYPE_DOUBLE     = "Double";

    /**
     * Signed and unsigned widths have separate names; IcapSdkBase writes ids with setUInt32 and
     * the log level with setInt32.
     */
    public static final String DATA_TYPE_INT8       = "Int8";
    public static final String DATA_TYPE_INT16      = "Int16";
    public static final String DATA_TYPE_INT32      = "Int32";
    public static final String DATA_TYPE_INT64      = "Int64";

    public static final String DATA_TYPE_UINT8      = "UInt8";
    public static final String DATA_TYPE_UINT16     = "UInt16";
    public static final String DATA_TYPE_UINT32     = "UInt32";
    public static final String DATA_TYPE_UINT64     = "UInt64";
}
