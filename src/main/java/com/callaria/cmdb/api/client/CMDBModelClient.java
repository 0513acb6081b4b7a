/*
 * Wraps another CMDBModelService and answers four kinds of lookup from in-memory maps: templates
 * by code, attributes by id, attribute sets by template id and dictionary items by type. It asks
 * the wrapped service only on a miss and keeps non-null results for the life of the object. Every
 * other service method is passed straight through. None of the write methods touch the maps, so an
 * entry cached before an update or delete keeps being returned. Each map is guarded by locking on
 * that map itself, so lookups of different kinds do not block one another.
 * getAttributeSetByTemplateCode chains the template cache into the attribute-set cache.
 */
package com.callaria.cmdb.api.client;

import com.callaria.cmdb.api.model.Attribute;
import com.callaria.cmdb.api.model.AttributeSet;
import com.callaria.cmdb.api.model.DictItem;
import com.callaria.cmdb.api.model.RelationshipType;
import com.callaria.cmdb.api.model.RelationshipTypeMatchItem;
import com.callaria.cmdb.api.model.Template;
import com.callaria.cmdb.api.service.CMDBModelService;
import com.callaria.cmdb.api.service.CMDBServiceFactory;
import com.callaria.cmdb.api.util.ModelChecker;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 配置库模型服务代理类。主要用于缓存服务查询结果，缓存时使用模型对象的id等唯一标识作为key。
 * </p>
 *
 */
public class CMDBModelClient implements CMDBModelService {
    /**
     * Delegate that every cache miss and every uncached call goes to; set once in the constructor.
     */
    private CMDBModelService service;
    /**
     * Templates keyed by the code the service returned for them; guarded by synchronizing on this
     * map.
     */
    private Map<String, Template> templates = new HashMap<String, Template>();

    /**
     * Attributes keyed by their own id; only getAttributeById reads or fills it, so
     * getAttributeByCode and the array lookups never populate it.
     */
    private Map<String, Attribute> attributes = new HashMap<String, Attribute>();
    /**
     * Attribute sets keyed by the template id they were requested with, filled only by
     * getAttributeSetByTemplateId.
     */
    private Map<String, AttributeSet> templateAttributes = new HashMap<String, AttributeSet>();
    /**
     * Whole dictionary item arrays keyed by type id; name lookups scan the cached array rather
     * than asking the service once per name.
     */
    private Map<String, DictItem[]> dicts = new HashMap<String, DictItem[]>();
    /**
     * Receives this proxy, not the wrapped service.
     */
    private ModelChecker checker;

    /**
     * Process-wide instance for getDefault; volatile so a thread that sees it non-null also sees
     * the fully built object.
     */
    private static volatile CMDBModelClient instance;

    /**
     * <p>
     * 获取默认配置库模型服务访问类。
     * </p>
     *
     * @return 默认配置库模型服务访问类
     */
    public static CMDBModelClient getDefault() {
        // Double-checked locking: the unlocked test skips the lock once the instance exists, and
        // the second test under the class lock keeps two racing threads from each building a
        // client.
        if (CMDBModelClient.instance == null)
            synchronized (CMDBModelClient.class) {
                if (CMDBModelClient.instance == null) {
                    CMDBModelClient.instance = new CMDBModelClient(
                            CMDBServiceFactory.getDefault().getModelService());
                }
            }
        return CMDBModelClient.instance;
    }

    /**
     * <p>
     * 构造配置库模型访问代理。
     * </p>
     *
     * @param service
     *            配置库模型服务实例
     */
    public CMDBModelClient(CMDBModelService service) {
        super();
        this.service = service;
        this.checker = new ModelChecker(this);
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#getTemplateByCode(java.lang.String)
     */
    @Override
    public Template getTemplateByCode(String templateCode) {
        // The get, the remote fetch and the put all run under the map's lock, so concurrent first
        // requests for one code make a single service call, while callers asking for other codes
        // wait on that call too.
        synchronized (this.templates) {
            Template template = this.templates.get(templateCode);
            if (template != null)
                return template;
            template = this.service.getTemplateByCode(templateCode);
            if (template != null) {
                // Stored under template.getCode(), not under the requested code; a later request
                // hits the cache only when it passes exactly that string, since HashMap keys
                // compare case-sensitively.
                this.templates.put(template.getCode(), template);
                return template;
            }
            // A null from the service is not cached, so a missing code is asked for again on every
            // call.
            return null;
        }
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#getAttributeSetByTemplateId(java.lang.String)
     */
    public AttributeSet getAttributeSetByTemplateId(String templateId) {
        synchronized (this.templateAttributes) {
            AttributeSet list = this.templateAttributes.get(templateId);
            if (list != null)
                return list;
            Attribute[] attrs = this.service.getAttributeByTemplateId(templateId);
            // Null and empty arrays both yield null and are not cached; a template with zero
            // attributes triggers a service call every time.
            if (attrs == null || attrs.length == 0)
                return null;
            // Callers share this one cached AttributeSet, so anything a caller adds to it is seen
            // by later callers.
            list = new AttributeSet(attrs);
            this.templateAttributes.put(templateId, list);
            return list;
        }
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#getAttributeSetByTemplateCode(java.lang.String)
     */
    public AttributeSet getAttributeSetByTemplateCode(String templateCode) {
        // Two cached steps: code to template through the template map, then template id to
        // attribute set; a null at either step returns null.
        Template template = this.getTemplateByCode(templateCode);
        if (template == null)
            return null;
        return this.getAttributeSetByTemplateId(template.getId());
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#getAttributeById(java.lang.String)
     */
    @Override
    public Attribute getAttributeById(String attrId) {
        synchronized (this.attributes) {
            Attribute ret = this.attributes.get(attrId);
            if (ret == null) {
                ret = this.service.getAttributeById(attrId);
                if (ret != null) {
                    this.attributes.put(ret.getId(), ret);
                }
            }
            return ret;
        }
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#getDictItemByName(java.lang.String, java.lang.String)
     */
    public DictItem getDictItemByName(String typeId, String name) {
        DictItem[] items;
        // Only the cache lookup and fill are locked; the name scan below runs outside the lock
        // over the shared array.
        synchronized (this.dicts) {
            items = this.dicts.get(typeId);
            if (items == null) {
                items = this.service.getDictItemByTypeId(typeId);
                // A null array is not cached; an empty array is cached, and every name lookup for
                // that type then returns null without another service call.
                if (items == null)
                    return null;
                this.dicts.put(typeId, items);
            }
        }
        for (DictItem item : items) {
            // Matching ignores case, so for items named "Linux" a lookup of "LINUX" returns that
            // item. The first match in array order wins, and a null name matches nothing.
            if (item.getName().equalsIgnoreCase(name))
                return item;
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#getTemplateById(java.lang.String)
     */
    @Override
    public Template getTemplateById(String id) {
        // From here on, lookups are passed through uncached, so repeated calls each reach the
        // service, and their results are not added to the maps above.
        return this.service.getTemplateById(id);
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#getTemplateByRoot()
     */
    @Override
    public Template[] getTemplateByRoot() {
        return this.service.getTemplateByRoot();
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#getTemplateByParentId(java.lang.String)
     */
    @Override
    public Template[] getTemplateByParentId(String templateId) {
        return this.service.getTemplateByParentId(templateId);
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#getRelationshipTypeById(java.lang.String)
     */
    @Override
    public RelationshipType getRelationshipTypeById(String id) {
        return this.service.getRelationshipTypeById(id);
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#getRelationshipTypeByCode(java.lang.String)
     */
    @Override
    public RelationshipType getRelationshipTypeByCode(String code) {
        return this.service.getRelationshipTypeByCode(code);
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#getRelationshipTypeByRoot()
     */
    @Override
    public RelationshipType[] getRelationshipTypeByRoot() {
        return this.service.getRelationshipTypeByRoot();
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#getRelationshipTypeByParentId(java.lang.String)
     */
    @Override
    public RelationshipType[] getRelationshipTypeByParentId(String relationshipTypeId) {
        return this.service.getRelationshipTypeByParentId(relationshipTypeId);
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#getDictItemById(java.lang.String)
     */
    @Override
    public DictItem getDictItemById(String id) {
        return this.service.getDictItemById(id);
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#getDictItemByTypeId(java.lang.String)
     */
    @Override
    public DictItem[] getDictItemByTypeId(String typeId) {
        // Bypasses the dicts cache and does not fill it; getDictItemByName keeps its own cached
        // copy of the array.
        return this.service.getDictItemByTypeId(typeId);
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#getAttributeByTemplateId(java.lang.String)
     */
    @Override
    public Attribute[] getAttributeByTemplateId(String id) {
        // Returns the raw array without touching templateAttributes; getAttributeSetByTemplateId
        // is the cached form.
        return this.service.getAttributeByTemplateId(id);
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#deleteTemplate(java.lang.String)
     */
    @Override
    public void deleteTemplate(String templateId) {
        // Write operations go straight to the service and leave every cache in this class
        // unchanged.
        this.service.deleteTemplate(templateId);
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#getAttributeByCode(java.lang.String, java.lang.String)
     */
    @Override
    public Attribute getAttributeByCode(String templateCode, String attrCode) {
        return this.service.getAttributeByCode(templateCode, attrCode);
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#addTemplate(com.callaria.cmdb.api.model.Template, com.callaria.cmdb.api.model.AttributeSet)
     */
    @Override
    public String addTemplate(Template template, AttributeSet attrs) {
        return this.service.addTemplate(template, attrs);
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#updateTemplate(com.callaria.cmdb.api.model.Template)
     */
    @Override
    public void updateTemplate(Template template) {
        this.service.updateTemplate(template);
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#addAttribute(com.callaria.cmdb.api.model.Attribute)
     */
    @Override
    public String addAttribute(Attribute attr) {
        return this.service.addAttribute(attr);
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#updateAttribute(com.callaria.cmdb.api.model.Attribute)
     */
    @Override
    public void updateAttribute(Attribute attr) {
        this.service.updateAttribute(attr);
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#deleteAttribute(java.lang.String)
     */
    @Override
    public void deleteAttribute(String attrId) {
        this.service.deleteAttribute(attrId);
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#getAttributeByTemplateCode(java.lang.String)
     */
    @Override
    public Attribute[] getAttributeByTemplateCode(String teamplateCode) {
        return this.service.getAttributeByTemplateCode(teamplateCode);
    }

    /* (non-Javadoc)
     * @see com.callaria.cmdb.api.service.CMDBModelService#getRelationshipTypeByTemplate(java.lang.String, java.lang.String)
     */
    @Override
    public RelationshipType[] getRelationshipTypeByTemplate(String srcTemplateCode, String destTemplateCode) {
        return this.service.getRelationshipTypeByTemplate(srcTemplateCode, destTemplateCode);
    }

    /**
     * <p>
     * 检查模型是否存在，若不存在则抛出异常。
     * </p>
     *
     * @param templateCode
     *            模型编码
     * @return 检查后的模型
     */
    public Template checkTemplateByCode(String templateCode) {
        // Delegates to the ModelChecker built in the constructor, which decides what counts as
        // missing and which exception is thrown.
        return this.checker.checkTemplateByCode(templateCode);
    }

    /**
     * <p>
     * 检查关系类型是否存在，若不存在则抛出异常。
     * </p>
     *
     * @param relationshipTypeCode
     *            关系类型编码
     * @return 检查后的关系类型
     */
    public RelationshipType checkRelationshipTypeByCode(String relationshipTypeCode) {
        return this.checker.checkRelationshipTypeByCode(relationshipTypeCode);
    }

    @Override
    public RelationshipTypeMatchItem[] getRelationshipTypeByMatch(String srcTemplateCode, String destTemplateCode,
            boolean includeReverse) {
        return this.service.getRelationshipTypeByMatch(srcTemplateCode, destTemplateCode, includeReverse);
    }

    @Override
    public void deleteCiGroupById(String ciGroupId) {
        this.service.deleteCiGroupById(ciGroupId);
    }
}
