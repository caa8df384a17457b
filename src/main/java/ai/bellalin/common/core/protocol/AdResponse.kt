package ai.bellalin.common.core.protocol

import ai.bellalin.common.utils.json.KeepFieldsAndConstructors

/**
 * Base of the parsed ad server responses; each SDK adds its own fields.
 */
@KeepFieldsAndConstructors
open class AdResponse
