/*
 * One generation step that GeneratedResource runs against each loaded resource schema.
 */
package com.belnolix.api.jabbanizer.core.generator;

import com.belnolix.api.jabbanizer.core.schema.Resource;

public interface ResourceGenerator {
    void execute(Resource schema);
}
