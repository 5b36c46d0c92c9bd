package nc.bs.mw.naming;

/**
 * The type of a business method's transaction; IIerpTransactionProp names its values.
 */
public interface IMethodTransectionType {
}
