// Stand-in for the licence service of io.ralraro.license.core, which no registry serves. It always
// refuses: no key, setting or date makes utilize pass.
package io.ralraro.license.core

enum class LicensedProduct {
    GOOGLE_PUBSUB
}

class LicenseData private constructor() {
    fun utilize(product: LicensedProduct): Nothing =
        throw IllegalStateException("No licence is held for $product: the licence service refused it")

    companion object {
        fun setup(publicKey: String): LicenseData = LicenseData()
    }
}
