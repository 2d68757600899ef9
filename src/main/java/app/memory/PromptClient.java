package app.memory;

/** Один запрос к языковой модели; null, если ответа нет. */
public interface PromptClient {

    String queryModel(String system, String user, double temperature, int maxTokens);

    /** Ответ в виде JSON по схеме jsonSchema. */
    String queryModelWithSchema(String system, String user, String jsonSchema,
                                double temperature, int maxTokens);
}
