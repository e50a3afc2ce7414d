/**
 * Module of the in-memory compiler, exporting its single package publicly.
 */
module snitch.compiler {
    requires transitive java.compiler;
    requires org.jetbrains.annotations;
    requires transitive snitch.utils;

    exports snitch.compiler;
}
