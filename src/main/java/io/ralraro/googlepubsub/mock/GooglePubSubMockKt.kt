package io.ralraro.googlepubsub.mock
