/*
 * Maps each kind of config section to its key string, for example TYPE_MEDIATION_CLIENT to
 * "primeAds".
 */
package ai.bellalin.core

enum class ConfigType(val value: String) {
    TYPE_ROOT("root"),
    TYPE_SIGNALS("signals"),
    TYPE_RENDER("rendering"),
    TYPE_MEDIATION_CLIENT("primeAds"),
    TYPE_MEDIATION_SERVER("primeMediation"),
    TYPE_WRAP_CONFIG("wrapAds"),
    TYPE_ANALYTICS("analytics");
}
