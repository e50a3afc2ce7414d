// Stand-in for the snitch.utils library: only the members that snitch.compiler calls.
module snitch.utils {
    exports snitch.utils;
    exports snitch.utils.constants;
    exports snitch.utils.exceptions;
}
