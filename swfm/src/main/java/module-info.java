module ecr.swfm {
    // The binding of the native ecr_swfm library and the types its calls pass.
    exports ru.seldarix.swfm;
}
