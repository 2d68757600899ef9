package util;

/** Закрытие ресурса; ошибку закрытия ловит вызывающий. */
public final class Resources {
    private Resources() {}

    public static void close(AutoCloseable resource) throws Exception {
        if (resource != null) resource.close();
    }
}
