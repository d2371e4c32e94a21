/* Stand-in for the DMF Source framework: makes the processor of server-side sources. */
package com._1c.dmf.sourceframework;

import com._1c.dmf.sqlframework.ISqlConnection;

/**
 * Creates a source processor working over an open connection.
 */
public interface ISourceProcessorFactory {

    ISourceProcessor create(ISqlConnection connection);
}
