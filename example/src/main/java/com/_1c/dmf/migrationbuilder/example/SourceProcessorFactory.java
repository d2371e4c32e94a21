package com._1c.dmf.migrationbuilder.example;

import com._1c.dmf.sourceframework.ISourceProcessor;
import com._1c.dmf.sourceframework.ISourceProcessorFactory;
import com._1c.dmf.sqlframework.ISqlConnection;

/**
 * The host's source processor: the host has no optimization of its own for server-side sources,
 * so a source is processed as it is.
 */
public final class SourceProcessorFactory implements ISourceProcessorFactory {

    @Override
    public ISourceProcessor create(ISqlConnection connection) {
        return source -> source;
    }
}
