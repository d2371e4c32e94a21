/* Stand-in for the DMF Source framework: prepares a Source tree for server processing. */
package com._1c.dmf.sourceframework;

import com._1c.dmf.source.Source;

/**
 * Rewrites a source into an equivalent one that is cheaper to process.
 */
public interface ISourceProcessor {

    Source optimize(Source source);
}
