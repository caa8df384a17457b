/*
 * Models each failure an SDK initialization, ad request or adapter can report as a closed
 * hierarchy in which every member carries a readable message. Fixed failures are shared singleton
 * objects. Failures that need caller detail are classes that fall back to a default message when
 * given null. Adapter failures sit under a nested sealed class, and a small enum supplies the
 * templates from which two adapter messages are built around a key name.
 */
package ai.bellalin.ads

import ai.bellalin.ads.BellalinAdRequestStatus.AdapterAdRequestStatus.KEYNAMESTATUS

/**
 * Being sealed, a when over this type can be exhaustive; object members are single shared
 * instances, while class members are new on each construction and carry their own text.
 */
sealed class BellalinAdRequestStatus (val message: String) {
     object OSNotSupported : BellalinAdRequestStatus("SDK failed to initialize because the minimum supported Android version is 19")
     object InvalidAppId : BellalinAdRequestStatus("SDK failed to initialize because the app id is invalid")
     object ConfigFetchFailed : BellalinAdRequestStatus("SDK failed to initialize because config fetch failed")
     object ServerUnreachable : BellalinAdRequestStatus("SDK failed to initialize because no internet connection is available")
     object UnKnownError : BellalinAdRequestStatus("SDK could not be initialized; an unexpected error was encountered.")
     object NetworkUnreachable : BellalinAdRequestStatus("Ad failed to load because no internet connection is available")
     object NoFill : BellalinAdRequestStatus("Server did not return an ad")
     object RequestInvalid : BellalinAdRequestStatus("An invalid ad request was sent and was rejected by the Ad Network. Please validate the ad request and try again")
     /**
      * A null message, whether passed explicitly or forwarded from a nullable source, selects the
      * load-already-in-progress text.
      */
     class InvalidLoadRequest( message: String?) :
         BellalinAdRequestStatus(message ?: "Failed to complete this load call because a load is already in progress")
     object FetchTimeout : BellalinAdRequestStatus("The Ad Request timed out waiting for a response from the network. This can be caused due to a bad network connection. Please try again after a few minutes.")
     object InternalError : BellalinAdRequestStatus("SDK failed due to an internal error.")
     class ServerError(message: String?) : BellalinAdRequestStatus(message ?: "The Ad Server encountered an error when processing the ad request. This may be a transient issue. Please try again in a few minutes")
     object AdActive : BellalinAdRequestStatus("A new request to show an ad is sent to the SDK while this ad is already shown to the user")
     object ConfigurationError : BellalinAdRequestStatus("Invalid configuration is supplied, please supply valid inputs")
     object MonetizationDisabled : BellalinAdRequestStatus("Failed to load an ad because MonetizationDisabled flag is enabled")
     object SdkNotInitialized : BellalinAdRequestStatus("SDK has not been initialized.")
     object AuctionTimeOut : BellalinAdRequestStatus("Failed to get an ad because the auction timed out")
     object RenderTimeout : BellalinAdRequestStatus("Bid took too long to render.")
     object AuctionNoFill : BellalinAdRequestStatus("No ads to show because the auction did not return a winning bid")
     object MissingRequiredDependencies : BellalinAdRequestStatus("SDK did not find the mandatory dependency")
     object InValidAdResponse : BellalinAdRequestStatus("The response received could not be parsed.")
     object InvalidAdSize : BellalinAdRequestStatus("Banner ad size is invalid")

    /**
     * Because this is a nested sealed subclass, an is AdapterAdRequestStatus check separates
     * adapter failures from SDK-level ones; its NoFill is a distinct type from the outer NoFill,
     * so matching one never catches the other.
     */
    sealed class AdapterAdRequestStatus(message: String) : BellalinAdRequestStatus(message) {

        // Has no fallback, so errorReason becomes the message verbatim.
        class S2SRenderError(errorReason:String):AdapterAdRequestStatus(errorReason)
        // The placeholder is replaced case-insensitively; for keyname "appId" with INVALID_KEY the
        // message is "Adapter failed to initialize due to Invalid appId", and with CUSTOM_MESSAGE
        // the keyname alone becomes the reason.
        class AdapterInitializationFailed(keyname: String,keynamestatus:KEYNAMESTATUS) : AdapterAdRequestStatus(("Adapter failed to initialize due to " +keynamestatus.value.replace("<key_name>",keyname,true)))
        class InvalidAdapterConfig(keyname: String,keynamestatus:KEYNAMESTATUS):AdapterAdRequestStatus(("Adapter Configuration is not valid due to "+keynamestatus.value.replace("<key_name>",keyname,true)))
        // Omitting the argument and passing null both give the default text, which contains line
        // breaks.
        class ObjectCreationFailed(customMessage: String?=null) : AdapterAdRequestStatus(customMessage ?: ("Adapter Object Creation failed\nMandatory param missing"))
        class InvalidAdMarkup(customMessage: String?=null) : AdapterAdRequestStatus(customMessage ?: ("The Ad markup is\n1.empty\n2.invalid"))
        class NoFill(customMessage: String?=null): AdapterAdRequestStatus(customMessage ?: ("Adapter did not return an ad"))
        class FailedToShow(customMessage: String?=null): AdapterAdRequestStatus(customMessage ?: ("Ad Show Failed."))
        class AdapterError(customMessage: String?=null): AdapterAdRequestStatus(customMessage ?:("Adapter load failed due to an unknown reason."))
        object LineItemTimeOut: AdapterAdRequestStatus("The network adapter timed out")
        // Extends BellalinAdRequestStatus directly, so an is AdapterAdRequestStatus check does not
        // match it.
        object AuctionTimeOut : BellalinAdRequestStatus("Failed to get an ad because the auction timed out")
        // This is also a direct subtype of the outer class; for adapterName "X" the message reads
        // "The X adapter requested is either not included or the configuration is invalid".
        class AdapterNotFound(adapterName: String="") : BellalinAdRequestStatus("The " + adapterName + " adapter requested is either not included or the configuration is invalid")

        // Each value holds a template containing a <key_name> placeholder, which
        // AdapterInitializationFailed and InvalidAdapterConfig fill in.
        enum class KEYNAMESTATUS(val value:String){
            INVALID_KEY("Invalid <key_name>"),
            INVALID_KEY_FORMAT("Invalid <key_name> format"),
            CUSTOM_MESSAGE("<key_name>")
        }
    }
}
