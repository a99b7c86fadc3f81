package com.belnolix.api.jabbanizer.parser;

public final class R {

}
