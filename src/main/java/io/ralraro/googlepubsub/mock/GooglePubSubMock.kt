/*
 * Builds a GooglePubSubMock from AsyncAPI contract files and picks a version 3 or version 2
 * implementation from the files' text. create resolves contract paths from the configuration file
 * through a selector the caller supplies, then passes them to fromAsyncAPIFiles. connectWithBroker
 * uses create with stub contracts and starts the mock in broker mode before returning it.
 */
package io.ralraro.googlepubsub.mock

import io.ralraro.core.configFileName
import io.ralraro.core.log.logger
import io.ralraro.core.utilities.ContractSource
import io.ralraro.core.utilities.ContractsSelectorPredicate
import io.ralraro.core.utilities.Utilities
import java.io.File

interface GooglePubSubMock : AsyncTestExecutor {
    fun start(usingBroker: Boolean = false)
    companion object {
        @JvmStatic
        fun fromAsyncAPIFiles(asyncAPIFiles: List<String>, host: String, port: Int = 10000, overrides: List<Map<String, String>> = emptyList()): GooglePubSubMock {
            // Each file is read in full. The version 3 mock is chosen only if every file contains
            // "3.0.0" anywhere in its text, so one file without it picks version 2. An empty list
            // also picks version 3, because all() is true on an empty list.
            return if (asyncAPIFiles.all { File(it).readText().contains("3.0.0") }) {
                GooglePubSubMockV3.fromAsyncAPIFiles(asyncAPIFiles, host, port, overrides)
            } else {
                GooglePubSubMockV2.fromAsyncAPIFiles(asyncAPIFiles, host, port, overrides)
            }
        }

        @JvmStatic
        fun connectWithBroker(host: String, port: Int = 10000, overrides: List<Map<String, String>> = emptyList()): GooglePubSubMock {
            // Only the stub contracts from the configuration are used, and the mock starts against
            // a broker.
            val googlePubSubMock = create(host, port, overrides) { contractSource -> contractSource.stubContracts }
            googlePubSubMock.start(true)
            return googlePubSubMock
        }

        @JvmStatic
        fun create(host: String, port: Int = 10000, overrides: List<Map<String, String>> = emptyList(), useContracts: (contractSource: ContractSource) -> List<String>): GooglePubSubMock {
            logger.debug("No contractPaths specified. Using configuration file named ralraro.json")

            // Paths are resolved from the configuration file, with ".ralraro" as the working
            // directory for contract sources.
            val contractPaths =  Utilities.contractFilePathsFrom(
                configFileName,
                ".ralraro",
                ContractsSelectorPredicate(useContracts)
            ).map {
                // Only each contract's path is kept for parsing.
                it.path
            }

            return fromAsyncAPIFiles(contractPaths, host, port, overrides)
        }
    }
}
