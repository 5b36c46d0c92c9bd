/*
 * Keeps an in-memory naming space for names under java:comp/env/ and stores each bound value
 * twice: once in a tree of nested Hashtables keyed by path segment, and once in a flat table keyed
 * by the name after the prefix. jndiFind tries the flat table first. A miss on an ejb/ name makes
 * dynamicLoadEJBBean build a stateless session home from the names BSEJBMapper gives and bind it
 * through jndiSet, and only after that is the tree walked. jndiFind and jndiSet are synchronized
 * on the instance; jndiUnSet is not.
 */
package nc.bs.mw.env;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingException;

import nc.bs.logging.Log;
import nc.bs.mw.itf.CodeCreationRuleConstants;
import nc.bs.mw.itf.IRuntimeEnvironment;
import nc.bs.mw.itf.MwTookit;
import nc.bs.mw.naming.HomeBase;
import nc.bs.mw.naming.HomeDiscriptor;
import nc.bs.mw.naming.IerpEJBMetaData;
import nc.bs.mw.pm.BSEJBMapper;
import nc.bs.mw.pm.EJBBeanDescriptor;
import nc.bs.mw.pm.EMVParameter;
import nc.bs.mw.res.UtilEjbAssistant;
import nc.bs.mw.tran.IIerpTransactionProp;
import nc.bs.mw.util.Convertor;

/**
 * jndi 名称空间，按 java:comp/env/ 下的路径保存对象引用
 */
public class IERPEjbJndi implements CodeCreationRuleConstants {
    private static Log log = Log.getInstance(IERPEjbJndi.class);
    /**
     * Filled by getIre on first use and then reused.
     */
    private IRuntimeEnvironment ire = null;

    /**
     * reference table
     */
    private Hashtable<String ,Object> root = new Hashtable<String ,Object>();
    
    /**
     * 直接寻址表
     */
    private Hashtable<String ,Object> directAccessTable = new Hashtable<String ,Object>();

    /**
     * env root path
     */
    private static final String ENV_HOME = "java:comp/env/";
    
    
    public static final String BO_SUFFIX="BO";

    /**
     * 动态加载 EJB
     * @param ejbFullName ejb 名称（不含 java:comp/env/ejb/ 前缀）
     * @return 装载并登记后的 HomeBase
     * @throws Exception
     */
    private Object dynamicLoadEJBBean(String ejbFullName) throws Exception {
        log.info("ejbFullName "+ejbFullName);
        HomeBase hb = null;
        // BSEJBMapper supplies the package, remote and home names, keyed by the bare ejb name. A
        // blank package leaves the class names unqualified; otherwise a dot is appended, so
        // package a.b and home FooHome give a.b.FooHome.
        String strBSPackName = BSEJBMapper.getInstance().getEjbPackage(ejbFullName);
        strBSPackName = strBSPackName.trim();
        if (strBSPackName.length() > 0) {
            strBSPackName = strBSPackName + ".";
        }
        String strEJB = BSEJBMapper.getInstance().getEJBObject(ejbFullName);
        String strEJBHome = BSEJBMapper.getInstance().getEJBHome(ejbFullName);       

        EJBBeanDescriptor beanDesc = new EJBBeanDescriptor();
        beanDesc.beanName = ejbFullName;
        beanDesc.ejb_ref_name = ejbFullName;
        beanDesc.HomeClassName = strBSPackName + strEJBHome;
        beanDesc.PrimaryKeyClassName = "";
        beanDesc.RemoteInterfaceClassName = strBSPackName + strEJB;
        
        beanDesc.beSession = true;
        beanDesc.beStatelessSession = true;
        beanDesc.Description = ejbFullName + "'s Description.";
        EMVParameter emvp = new EMVParameter();
        emvp.setParameterName("envParameter");
        emvp.setParameterValue("ppt");
        beanDesc.addEMVParameter(emvp);

        beanDesc.maxInstance = 100;
        beanDesc.beCmt = true;
        beanDesc.beCmp = true;

        HomeDiscriptor hd = new HomeDiscriptor();
        hd.setHomeName(beanDesc.getHomeClassName());
        IerpEJBMetaData ejbMetaData = new IerpEJBMetaData();
        
        // The class instantiated is the one named by getHome_LocalClassName, not HomeClassName. It
        // needs a public no-arg constructor and must be a HomeBase; otherwise newInstance or the
        // cast throws, and jndiFind attaches that error as the root cause.
        Class< ? > c = Class.forName(beanDesc.getHome_LocalClassName());
        hb = (HomeBase) c.newInstance();
        
        ejbMetaData.setEJBLocalHome(hb);
        
        ejbMetaData.setHomeInterfaceClass( Class.forName(beanDesc.getHomeClassName()));
        Class< ? > cRemote = Class.forName(beanDesc.getRemoteInterfaceClassName());
        ejbMetaData.setRemoteInterfaceClass(cRemote);
        ejbMetaData.setSession(beanDesc.isSession());
        
        if (!beanDesc.isSession()) {
            ejbMetaData.setPrimaryKeyClass(Class.forName(beanDesc
                    .getPrimaryKeyClassName()));
        }

        hd.setIerpEJBMetaData(ejbMetaData);
        hb.setHomeDiscriptor(hd);
        hb.setEJBBeanDescriptor(beanDesc);
        
        // Transaction type and isolation are keyed by index over the remote interface's own
        // declared methods, so a remote interface with 3 declared methods sets indices 0, 1 and 2,
        // each to required and READ_COMMITTED.
        int remoteMethodCount=cRemote.getDeclaredMethods().length;
        for (int j=0;j<remoteMethodCount;j++){
            hb.setBusinessMethodTransectoinType(j,IIerpTransactionProp.TRANSACTION_REQUIRED);
            hb.setIsolateLevel(j,Connection.TRANSACTION_READ_COMMITTED);
        }

        EMVParameter[] emvPs = beanDesc.envParameter;
        if (emvPs != null) {
            for (int j = 0; j < emvPs.length; j++) {
                hb.getEnv().setProperty(emvPs[j].getParameterName(),
                        emvPs[j].getParameterValue());
            }
        }

        // Binding under java:comp/env/ejb/<name> stores the home in the flat table as ejb/<name>,
        // the key jndiFind checks, so the next lookup of that name returns this instance without
        // loading it again. The lock on this object is reentrant, so jndiSet proceeds even though
        // jndiFind already holds it.
        jndiSet(ENV_HOME + "ejb/"+ejbFullName,hb);

        log.info("已经完成动态装载 ejb:" + beanDesc.ejb_ref_name);
        return hb;
    }

    public IRuntimeEnvironment getIre() {
        if (ire == null) {
            ire = MwTookit.getRuntimeEnviroment();
        }
        return ire;

    }
    
    /**
     * A class counts as stateless when every field returned by getAllFields is final, static or
     * has a $ in its name, so a single plain instance field gives false. No fields gives true, and
     * so does a class that cannot be found, after the error is logged.
     */
    public static boolean isClassStateless(String fullClassName){
        Class<?> c;
        try {
            c = Class.forName( fullClassName);
            Field[] fList=new UtilEjbAssistant().getAllFields(c);
            if (fList==null || fList.length==0) return true;
            for (int i=0;i<fList.length;i++){
                int modifiers=fList[i].getModifiers();
                if ( !Modifier.isFinal(modifiers) && !Modifier.isStatic(modifiers) && fList[i].getName().indexOf("$") < 0){
                    return false;
                }
            }
            return true;
        } catch (ClassNotFoundException e) {
            log.error(e.getMessage(), e);
            return true;
        }
         
    }

    /**
     * 在指定的环境空间中获取指定路径的对象引用
     */
    public synchronized Object jndiFind(String env) throws NamingException {
        if(!env.startsWith(ENV_HOME)){
            throw new NamingException(env + " component not found");
        }
        
        String subString=env.substring(ENV_HOME.length());
        // The flat table is keyed without the prefix, so java:comp/env/ejb/Foo is looked up as
        // ejb/Foo.
        Object o = directAccessTable.get(subString);
        Exception rootExp=null;
        // Only ejb/ names fall back to dynamic loading. A load failure is not thrown here but kept
        // in rootExp and attached to the not-found exception below.
        if (o == null && subString.startsWith("ejb/")) {
            
            try {
                o=dynamicLoadEJBBean(subString.substring(4));
            } catch (Exception e){
               rootExp=e;
            }
        }
        if (o != null){
            return o;
        }

        // The tree walk can still succeed where the flat table missed. An intermediate name such
        // as java:comp/env/ejb returns the nested Hashtable holding its children, and a name with
        // doubled slashes matches because StringTokenizer drops empty segments.
        String[] path = parsePath(env);
        if (path==null) {
            NamingException ne=new NamingException(env + " component not found, name path is null ");
            ne.setRootCause(rootExp);
            throw ne;
        }
        
        Hashtable<String,Object> parentHashtable=root;
        int i;
        for (i = 0; i < path.length-1; i ++) {
            Object oo=parentHashtable.get(path[i]);
            if (oo instanceof Hashtable<?, ?>){
                parentHashtable=(Hashtable<String,Object>)oo;
            } else {
                break;
            }
        }
        o=null;
        // Stopping early leaves i short of length-1, so the result stays null. For the bare
        // prefix, parsePath gives an empty array, so i stays 0 against length-1 of -1 and the name
        // is reported as not found.
        if (i==path.length-1) {
            o = parentHashtable.get(path[path.length-1]);
        }
        if (o == null) {
            NamingException ne=new NamingException(env + " component not found");
            ne.setRootCause(rootExp);
            throw ne;  
        } 
        return o;
    }
    
    /**
     * 设置本环境空间的引用变量
     */
    public synchronized void jndiSet(String env, Object value) throws Exception {
        String[] path=parsePath(env);
        if (path==null) {
            throw new Exception("ilegal context path:"+env);
        }
        
        Hashtable<String,Object> parentHashtable=root;
        // Missing intermediate segments are created as empty Hashtables. A segment already bound
        // to a value that is not a Hashtable cannot act as a context, so the bind aborts, and any
        // levels created earlier in the loop stay in place.
        for (int i=0;i<path.length-1;i++) {
            Object o=parentHashtable.get(path[i]);
            if (o==null){
                o=new Hashtable<String,Object>();
                parentHashtable.put(path[i],o);
            }
            if (o instanceof Hashtable<?,?>){
                parentHashtable=(Hashtable<String,Object>) o;
            }else{
                throw new Exception("legal context path:"+env+":"+path[i]);
            }
        }
        parentHashtable.put(path[path.length-1],value);
        directAccessTable.put(env.substring(ENV_HOME.length()),value);
    }
    
    /**
     * 删除本环境空间的指定的引用路径
     */
    public void jndiUnSet(String env){
        // Removes the name from both tables. A name outside the prefix, or one whose parent
        // segments are not a chain of Hashtables, is ignored without error.
        String[] path=parsePath(env);
        if (path==null){
            return;
        }
        Hashtable<String,Object> parentHashtable=root;
        for (int i=0;i<path.length-1;i++){
            Object o=parentHashtable.get(path[i]);
            if (o instanceof Hashtable<?,?>){
                parentHashtable=(Hashtable<String,Object>) o;
            }else{
                return;
            }
        }
        parentHashtable.remove(path[path.length-1]);
        directAccessTable.remove(env.substring(ENV_HOME.length()));
    }
    
    /**
     * 将环境路径拆分为各级名称，不在 java:comp/env/ 下时返回 null
     */
    public String[] parsePath(String path){
        if(!path.startsWith(ENV_HOME)){
            return null;
        }
        String subString=path.substring(ENV_HOME.length());
        // Empty segments are dropped, so java:comp/env/a//b/ yields [a, b] and java:comp/env/
        // yields an empty array.
        StringTokenizer st=new StringTokenizer(subString,"/");
        Vector<String> v=new Vector<String>();
        while(st.hasMoreTokens()){
            v.addElement(st.nextToken());
        }
        return (String [])Convertor.convertVectorToArray(v,String.class);
    }
    
}
