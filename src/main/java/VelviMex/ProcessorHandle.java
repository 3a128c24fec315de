/*
 * Processor handle that adds SQL preparation and parameter binding.
 */
package VelviMex;

interface ProcessorHandle extends ProcessorCore, ExecutionOptions {
    void bind(Object[] params);
    void prepare(String sql) throws Exception;
}
