package com.belnolix.api.jabbanizer.core;

public final class R {
}
