package com.belnolix.android.androlog;

public final class R {
}
