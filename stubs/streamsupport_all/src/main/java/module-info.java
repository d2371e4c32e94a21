/*
 * Stand-in: an aggregate module with no package of its own. It only makes the stream backport
 * (net.sourceforge.streamsupport, an automatic module) readable to every module that requires it.
 */
module streamsupport_all {
    requires transitive streamsupport;
}
