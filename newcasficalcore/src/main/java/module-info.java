module alrodor_swfm {
    // Supplies the ru.seldarix.swfm types that the wrapper delegates every call to.
    requires ecr.swfm;
    requires java.base;

    exports com.alrodor.newcasficalcore;
}
