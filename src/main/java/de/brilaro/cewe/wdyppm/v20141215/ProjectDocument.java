package de.brilaro.cewe.wdyppm.v20141215;

import com.brilaro.wdg.RectF;

import de.brilaro.core.collections.IteratorReadOnly;
import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Element;
import de.brilaro.xml.serializer.reflection.ElementList;
import de.brilaro.xml.serializer.reflection.Root;
import de.brilaro.xml.serializer.reflection.UnmarshalledObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.LoggerFactory;

/**
 * A ProjectDocument represents a complete product project. The root of this 
 * document is a list of GROUP.
 * A group may be connected to a plane (e.g. a photobook page). A GROUP is a list of SUBGROUPS.
 * A SUBGROUP is again a list of areas.
 * 
 * <code>
 * PROJECT ppm
 *   DOCUMENT document
 *     *(GROUP)
 *        GROUP.id
 *        GROUP.plane
 *        *(SUBGROUP)
 *           SUBGROUP.id
 *           SUBGROUP.groupZ
 *           *(AREA)
 *              AREA.id
 *              AREA.z
 *              AREA.type
 *              AREA.data - property dictionary (everything as binary data)
 * </code>
 * <p>
 * Besides the document root the document also has a list of standalone planes,
 * identified by plane type and group.
 */

@Root(name="ppm")
public class ProjectDocument implements Iterable<Group>, Hashable, UnmarshalledObject  {
  
  private static final boolean DEBUG=false;
  
  protected ProjectDocument(){
    
  }
  
  public static ProjectDocument createEmpty(){
    return new ProjectDocument();
  }
  
  public static ProjectDocument createCopy(ProjectDocument copy){
    ProjectDocument result=new ProjectDocument();
    result=createCopyInternal(copy, result);
    return result;
  }
  
  protected static <E extends ProjectDocument> E createCopyInternal(E copy, E cc){
    
    // Groups and planes are deep-copied entry by entry; a null list stays null in the copy instead
    // of turning into an empty list. The transient caches are not copied and are rebuilt on first
    // use.
    cc.articleId=copy.articleId;
    
    cc.editorSettings=copy.editorSettings;
    cc.versionModel=copy.versionModel;
    cc.versionSpecification=copy.versionSpecification;
    
    if(copy.groups!=null){
      cc.groups=new ArrayList<Group>();      
      for(Group g:copy.groups){
        Group ccg=Group.createCopy(g);
        cc.groups.add(ccg);
      }
    }
    
    if(copy.planes!=null){
      cc.planes=new ArrayList<Plane>();
      for(Plane p:copy.planes){
        Plane pc=Plane.createCopy(p);
        cc.planes.add(pc);
      }
    }
    
    // Replaces the reference taken a few lines above, so the copy ends up with its own
    // EditorSettings rather than sharing the source's instance.
    cc.editorSettings=EditorSettings.createCopy(copy.editorSettings);
    
    return cc;
  }
  
  public String getArticleId(){
    return articleId;
  }
  
  public int getArticleIdAsInt(){
    return Integer.parseInt(getArticleId());
  }
  
  public void setArticleId(String articleId){
    this.articleId=articleId;
  }
 
  public int getVersionModel(){
    return versionModel;
  }
  
  public void setVersionModel(int version){
    this.versionModel=version;
  }
  
  public int getVersionSpecification(){
    return versionSpecification;
  }
  
  public void setVersionSpecification(int version){
    this.versionSpecification=version;
  }
  
  /**
   * Connects the group to the existing plane of the given type.
   * @param group
   * @param plane
   * @throws ValidationException 
   */
  public void connectPlane(GroupId group, PlaneType plane) throws ValidationException{
    Plane existingPlane=getPlane(group, plane);
    if (existingPlane==null){
      throw new InternalError();
    }
    getGroup(group).addPlane(plane);
  }
  
  /**
   * 
   * @param group The group where the plane is or should be added.
   * @param plane The plane type which is put onto.
   * @param plane2 The plane to put.
   * @throws ValidationException 
   */
  public void putPlane(GroupId group, PlaneType plane, Plane plane2) throws ValidationException{
    if (plane==null){
      throw new IllegalArgumentException();
    }
    if (plane2==null){
      throw new IllegalArgumentException();
    }

    if (planes == null)
      planes = new ArrayList<Plane>();

    // The cache must be built before the lookup; after that, planes and planesCache are kept in
    // step by hand through the remove, put and add below.
    initCache();
    Plane oldPlane=planesCache.get(new PlaneTypeGroupIdKey(plane, group));
    if (oldPlane!=null){
      planes.remove(oldPlane);
    }
    
    // A null group stores a global plane, which getPlane falls back to for any group that has no
    // plane of its own.
    if (group!=null){
      getGroup(group).addPlane(plane);  
    }
    
    plane2.setId(plane);
    plane2.setGroupId(group);
    planesCache.put(new PlaneTypeGroupIdKey(plane,group), plane2);
    planes.add(plane2);
  }
  
  /**
   * Retrieves the plane with the given planetype and group from the list of planes
   * @throws ValidationException 
   */
  public Plane getPlane(GroupId groupId, PlaneType plane) throws ValidationException{
    // Returns null only when no plane list exists at all; a missing entry in an existing list
    // throws instead. connectPlane therefore reaches its InternalError only in that first case.
    if (planes==null){
      return null;
    }
    initCache();
    Plane result=planesCache.get(new PlaneTypeGroupIdKey(plane, groupId));
    // A group-specific plane takes precedence; the global plane, stored under a null group, is
    // only used when no group-specific one exists.
    if (result==null && groupId!=null){
      //try to find a global one
      result=planesCache.get(new PlaneTypeGroupIdKey(plane, null));
    }
    if (result==null){
      throw new ValidationException("no such specification: "+groupId+"."+plane);
    }
    return result;
  }
  
  public RectF getPlaneBounds(GroupId groupIdArg, PlaneType spec) throws ValidationException{
    Plane p=getPlane(groupIdArg, spec);
    return p.getInset().asRectF();
  }
  
  private static class PlaneTypeGroupIdKey{
    private PlaneTypeGroupIdKey(PlaneType plane2, GroupId group2) {
      plane=plane2;
      group=group2;
    }
    PlaneType plane;
    GroupId group;
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((group == null) ? 0 : group.hashCode());
      result = prime * result + ((plane == null) ? 0 : plane.hashCode());
      return result;
    }
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      PlaneTypeGroupIdKey other = (PlaneTypeGroupIdKey) obj;
      // Compares by identity, so GroupId and PlaneType values must be canonical instances (for
      // example enum constants); two equal but distinct objects would not match here.
      if (group != other.group)
        return false;
      if (plane != other.plane)
        return false;
      return true;
    }
  }
  
  private void initCache(){
    if (planes == null)
      return;
    
    if (planesCache==null){
      Map<PlaneTypeGroupIdKey, Plane> map=new HashMap<PlaneTypeGroupIdKey, Plane>();
      // Iterates over a snapshot because duplicates are removed from planes inside the loop;
      // removing from the list being iterated would throw a ConcurrentModificationException.
      final List<Plane> copyOfPlanes = new ArrayList<Plane>(planes);
      for(Plane p:copyOfPlanes){
        // When two planes share the same type and group, the later one in the list wins and the
        // earlier one is dropped from planes, so the list and the cache stay in agreement.
        Plane existing=map.put(new PlaneTypeGroupIdKey(p.getId(), p.getGroupId()), p);
        if (existing!=null){          
          LoggerFactory.getLogger(getClass()).warn("already contains a definition for {} AND {}. Removed existing plane.", p.getGroupId(), p.getId());
          planes.remove(existing);
        }
      }
      planesCache=map;
    }
  }

  
  
  @ElementList(entry="plane")
  List<Plane> planes;
  
  private transient Map<PlaneTypeGroupIdKey,Plane> planesCache;
  
  List<Group> getGroupsInternal(){
    return groups;
  }

  public List<Group> getGroups() {
    // Also sets the parent on every group on each call, so groups added through the internal list
    // get their back reference before callers see them.
    if (groups == null) groups = new ArrayList<Group>();
    int i, n=groups.size();
    for(i=0;i<n;++i){
      groups.get(i).setParentDocument(this);
    }
    // The returned view cannot be modified; structural changes must go through addGroup and
    // removeGroup.
    return Collections.unmodifiableList(groups);
  }
  
  void setGroups(List<Group> groups){
    this.groups = groups;
  }

  @ElementList(entry="group")
  protected List<Group> groups;
  
  @Element
  EditorSettings editorSettings;
  
  @Attribute
  String articleId;
  
  @Attribute
  int versionModel;
  
  @Attribute
  int versionSpecification;
  
  public int getAreaCount(){
    ensureAreaCache();
    return areaCache.size();
  }
  
  public String nextUUID(){
    return UUID.randomUUID().toString();
  }
  
  public void validateUniqueIds() throws ValidationException{
    Group g;HashSet<String> allids = new HashSet<String>();
    
    //check for unique ids
    if (groups==null)
      return;
    
    for(int i=0, in=groups.size();i<in;++i){
      g=groups.get(i);
      if (g.getSubGroups()==null)
        continue;
      for(int j=0;j<g.getSubGroups().size();++j){
        SubGroup sg=g.getSubGroups().get(j);
        if (sg.getAreas() == null)
          continue;
        for(int k=0;k<sg.getAreas().size();++k){
          String id = sg.getAreas().get(k).getId();
          if (allids.contains(id))
            throw new ValidationException("id is not unique "+id);
          allids.add(id);
        }
      }   
    }
  }
  
  /**
   * Maps area id to area across all subgroups. It is built lazily and not invalidated by
   * structural edits, so every method that adds, removes or renames an area must also update this
   * map.
   */
  transient Map<String,Area> areaCache;
  private void ensureAreaCache(){
    if (areaCache==null){
      Map<String,Area> map=new HashMap<String,Area>();
      
      for(int i=0, in=groups==null ? 0 : groups.size();i<in;++i){
        Group g=groups.get(i);
        if (g.getSubGroups()==null)
          continue;
        for(int j=0;j<g.getSubGroups().size();++j){
          SubGroup sg = g.getSubGroups().get(j);
          if (sg.getAreas() == null)
            continue;
          for(int k=0;k<sg.getAreas().size();++k){
            Area a = sg.getAreas().get(k);
            // Duplicate ids silently overwrite each other here; validateUniqueIds is the check
            // that reports them.
            map.put(a.getId(),a);
            a.setParentDocument(this);
          }
        }   
      }
      areaCache=map;
    }
  }
  
  /**
   * 
   * @param id
   * @return true if a group has been found with the given id.
   */
  public boolean hasGroup(GroupId id){
    if (groups == null)
      return false;
    
    for(int i=0;i<groups.size();++i){
      // Group ids are compared by identity, the same convention as in PlaneTypeGroupIdKey.
      if (groups.get(i).getId()==id)
        return true;
    }
    return false;
  }
  
  public boolean hasSubGroup(GroupId id, SubGroupId subid){
    return getGroup(id).hasSubGroup(subid);
  }
  
  public Group getGroup(GroupId id)throws ValidationException{
    if (groups == null){
      throw new RuntimeException("no groups, thus no "+id);
    }

    for(int i=0;i<groups.size();++i){
      if (groups.get(i).getId()==id){
        groups.get(i).setParentDocument(this);        
        return groups.get(i);
      }
    }
    
    throw new ValidationException("unkown group "+id);
  }

  @Override
  public Iterator<Group> iterator() {
    final Iterator<Group> internal=groups==null ? Collections.<Group>emptyIterator() : groups.iterator();
    return new IteratorReadOnly<Group>(internal);
 
  }
  
  public SubGroup getSubGroupOfArea(String id) throws ValidationException{
    for(int i=0;i<groups.size();++i){
      Group g=groups.get(i);
      if (g.getSubGroups() ==null)
        continue;

      for(int j=0;j<g.getSubGroups().size(); ++j){
        SubGroup sg=g.getSubGroups().get(j);
        if (sg == null)
          continue;
        if (sg.getAreas() == null)
          continue;

        for(int k=0;k<sg.getAreas().size();++k){
          if (id.equals(sg.getAreas().get(k).getId())){
            return sg;
          }
        }
      }
    }
    throw new ValidationException("area not found "+id);
  }
  
  public Group getGroupOfArea(String id) throws ValidationException{
    for(int i=0;i<groups.size();++i){
      Group g=groups.get(i);
      if (g.getSubGroups() ==null)
        continue;

      for(int j=0;j<g.getSubGroups().size(); ++j){
        SubGroup sg=g.getSubGroups().get(j);
        if (sg == null)
          continue;
        if (sg.getAreas() == null)
          continue;

        for(int k=0;k<sg.getAreas().size();++k){
          if (id.equals(sg.getAreas().get(k).getId())){
            g.setParentDocument(this);
            return g;
          }
        }
      }
    }
    throw new ValidationException("area not found "+id);
  }
  
  public Group addGroup(GroupId id) throws ValidationException{
    Group g=new Group();
    g.setParentDocument(this);
    g.setId(id);
    
    if (groups == null)
      groups = new ArrayList<Group>();
    
    for(int i=0;i<groups.size();++i){
      if (groups.get(i).getId()==id) throw new ValidationException("contains already a group of "+id);
    }
    
    groups.add(g);
    return g;
  }
  
  public void removeGroup(GroupId id, boolean includePlanes) throws ValidationException{
    Group g=getGroup(id);
    if (g == null){
      throw new InternalError();
    }
    
    g.setParentDocument(null);
    
    // getSortedAreas presumably returns a separate list, since removeArea mutates the subgroups'
    // area lists while this loop runs.
    for(Area a:g.getSortedAreas()) {
      removeArea(a.getId());
    }

    if (includePlanes && planes!=null){
      List<Plane> remove=new ArrayList<Plane>();
      // planesCache is cleared, so getPlane no longer returns the removed planes.
      for(Plane p:planes){
        if (p.getGroupId()==g.getId()){
          remove.add(p);
        }
      }
      planes.removeAll(remove);
      planesCache=null;
    }
    groups.remove(g);
  }
  
  public void removeGroup(GroupId id) throws ValidationException{
    removeGroup(id, false);
  }
  
  public SubGroup addSubGroup(GroupId id, SubGroupId subid) throws ValidationException{
    Group group=getGroup(id);
    if (group.hasSubGroup(subid)){
      throw new ValidationException("subgroup "+subid+" is already available in "+id);
    }
    // The new subgroup goes on top: with existing group orders 0, 2 and 5 it receives 6, and a
    // group with no subgroups gives it 1.
    int groupZ=getLargestZOfSubgroups(id);
    
    SubGroup result=new SubGroup();
    group.putSubGroup(subid, result);
    
    result.setGroupZOrder(groupZ+1);
    
    return result;
  }

  public void swapGroups(GroupId id1, GroupId id2) throws ValidationException{
    //check groups since we can only swap groups themself
    if (!hasGroup(id1)){
      throw new ValidationException("group is unkown "+id1);
    }
    if (!hasGroup(id2)){
      throw new ValidationException("group is unkown "+id2);
    }
    
    Group g1=getGroup(id1);
    Group g2=getGroup(id2);
    
    //the NAMES are swapped (the whole content is visually reordered!)
    g1.setId(id2);
    g2.setId(id1);    
  }
  
  /**
   * Removes an area with given id from cache and position list. Returns the detached
   * area without parent. If the area does not exists, a {@link ValidationException} is thrown.
   * @param id
   * @return
   * @throws ValidationException
   */
  public Area removeArea(String id) throws ValidationException{
    if (groups == null || !hasArea(id)){
      throw new ValidationException("no such area to remove "+id);
    }
 
    // hasArea in the condition above has already built areaCache, so this remove cannot hit a null
    // map.
    areaCache.remove(id);
    
    int i, in, j, jn, k, kn;

    for(i=0,in=groups.size();i<in;++i){
      Group g=groups.get(i);
      if (g.getSubGroups() ==null)
        continue;

      for(j=0,jn=g.getSubGroups().size();j<jn; ++j){
        SubGroup sg=g.getSubGroups().get(j);
        if (sg == null)
          continue;
        if (sg.getAreas() == null)
          continue;

        for(k=0,kn=sg.getAreas().size();k<kn;++k){
          if (sg.getAreas().get(k).getId().equals(id)){
            Area a=sg.getAreas().remove(k);
            a.setParentDocument(null);
            return a;
          }
        }
      }
    }
    // Reached only if areaCache listed an id that no subgroup contains, meaning the cache and the
    // tree had diverged.
    throw new InternalError();
    
  }
  
  /**
   * The given id must be an id which is not used anywhere within the
   * whole document.
   * <p>
   * This method adds a new area to the end of the Z list.
   * @param g
   * @param sg
   * @param id
   * @param type
   * @return
   * @throws ValidationException
   */
  public Area addArea(GroupId g, SubGroupId sg, String id, AreaType type) throws ValidationException{
    if (!hasGroup(g)){
      throw new ValidationException("group is unkown "+g);
    }
    // Builds the cache before the checks so that the areaCache.put at the end is not called on a
    // null map.
    ensureAreaCache();
    
    Group og=getGroup(g);   
    Area result=new Area();
    result.setId(id);
    result.setType(type);
    result.setParentDocument(this);
    
    if (!og.hasSubGroup(sg)){
      throw new ValidationException("group "+g+" has no subgroup "+sg);
    }
    
    if (hasArea(id)){
      throw new ValidationException("document already contains "+id);
    }
    
    SubGroup g2=og.getSubGroup(sg);
    // The z value is read before the new area is added, so it reflects only the existing areas.
    // With existing z values 1, 4 and 3 the new area gets 5, and an empty subgroup gives 2,
    // because getLargestZ never returns less than 1.
    int zorder=getLargestZ(g2);
    
    if (g2.getAreas()==null)
      g2.setAreas(new ArrayList<Area>());
      
    g2.getAreas().add(result);
    
    result.setZ(zorder+1);
    
    areaCache.put(id, result);
    return result;
  }
  
  /**
   * Returns the largest z order of the areas in the given subgroup, but at least 1.
   * @param sg
   * @return >= 1
   */
  public int getLargestZ(SubGroup sg){
    List<Area> areas = sg.getAreas();
    if (areas == null)
      return 1;
    // Starting at 1 guarantees a result of at least 1 even when every area has z 0 or a negative
    // value.
    int max=1;
    for(int i=0;i<sg.getAreas().size(); ++i){
      max=Math.max(max, sg.getAreas().get(i).getZ());
    }
    return max;
  }
  
  /**
   * Returns 0 or if nonzero value the largest group z order of the subgroups of the given group.
   * @param id
   * @return >= 0
   */
  public int getLargestZOfSubgroups(GroupId id){
    Group g=getGroup(id);
    List<SubGroup> areas = g.getSubGroups();
    if (areas == null)
      return 0;
    int max=0;
    for(int i=0;i<g.getSubGroups().size(); ++i){
      max=Math.max(max, g.getSubGroups().get(i).getGroupZOrder());
    }
    return max;
  }
  
  
  /**
   * The id is generated by an UUID generator.
   * @param g
   * @param sg
   * @param type
   * @return
   * @throws ValidationException
   */
  public Area addArea(GroupId g, SubGroupId sg, AreaType type) throws ValidationException{
    String id=nextUUID();
    return addArea(g, sg, id, type);
  }
  
  public void changeGroupId(GroupId oldId, GroupId newId) throws ValidationException{
    Group g=getGroup(oldId);
    if (hasGroup(newId)){
      throw new ValidationException("another group with the id "+newId+" already exists");
    }
    g.setId(newId);
    
    //repair the plane support layer
    if (planes!=null)
    for(Plane p:planes){
      if (p.getGroupId()==oldId){
        p.setGroupId(newId);
      }
    }
    // Plane keys include the group id, so the cache has to be rebuilt after renaming.
    planesCache=null;
    initCache();
  }
  
  
  /**
   * Creates a detached area. It is not added to the document.
   * @param type
   * @param z
   * @return
   */
  public Area createDetachedArea(AreaType type, int z){
    Area a=new Area();
    a.setId(nextUUID());
    a.setType(type);
    a.setZ(z);
    return a;
  }
  
  
  /**
   * Two areas change their zpos (only).
   * @param idA
   * @param idB
   * @throws ValidationException if ids are not siblings or their z position is the same.
   */
  public void swapAreasZ(String idA, String idB) throws ValidationException{
    //test if both are siblings and get them
    if (idA == null)
      throw new IllegalArgumentException();
    if (idB == null)
      throw new IllegalArgumentException();
    if (idA.equals(idB))
      throw new IllegalArgumentException("your swapping-call does not make sense, ids must be different: " + idA);

    Area a=getArea(idA);
    Area b=getArea(idB);
    
    SubGroup sga=getSubGroupOfArea(idA);
    SubGroup sgb=getSubGroupOfArea(idB);
    
    //test for siblings!
    if (sga!=sgb){
      Group ga=getGroupOfArea(idA);
      Group gb=getGroupOfArea(idB);
      throw new ValidationException("expected siblings, but they are not: "
          +ga.getId()+"."+sga.getId()+"."+idA+" <=>. "
          +gb.getId()+"."+sgb.getId()+"."+idB
          );
    }
    int az=a.getZ();
    int bz=b.getZ();
    
    // Equal z values would make the swap a no-op, which indicates broken z uniqueness within the
    // subgroup.
    if (az==bz){
      throw new ValidationException("unexpected internal error: z index is the same on "+idA+" and "+idB);
    }
    
    a.setZ(bz);
    b.setZ(az);
  }

  /**
   * Two areas swap their parents, each taking the other's position
   * in its subgroup's area list.
   * @param idA
   * @param idB
   * @throws ValidationException
   */
  public void swapParents(String idA, String idB) throws ValidationException{
    if (idA == null)
      throw new IllegalArgumentException();
    if (idB == null)
      throw new IllegalArgumentException();
    if (idA.equals(idB))
      throw new IllegalArgumentException("your swapping-call does not make sense, ids must be different: " + idA);

    Area a=getArea(idA);
    Area b=getArea(idB);
    
    SubGroup sga=getSubGroupOfArea(idA);
    SubGroup sgb=getSubGroupOfArea(idB);

    // Each area is replaced in place at the other's index, so positions are preserved. z values
    // and the areas' own parent fields are untouched, and when both areas are in the same subgroup
    // this amounts to swapping their order.
    int ai=sga.getAreas().indexOf(a);
    int bi=sgb.getAreas().indexOf(b);

    sga.getAreas().set(ai,b);
    sgb.getAreas().set(bi,a);
  }
  

  
  /**
   * Two areas swap their ids.
   * @param idA
   * @param idB
   * @throws ValidationException if one of the areas does not exist.
   */
  public void swapId(String idA, String idB) throws ValidationException{
    if (idA == null)
      throw new IllegalArgumentException();
    if (idB == null)
      throw new IllegalArgumentException();
    if (idA.equals(idB))
      throw new IllegalArgumentException("your swapping-call does not make sense, ids must be different: " + idA);

    Area a=getArea(idA);
    Area b=getArea(idB);
    
    // The areas change id and areaCache is re-keyed, so getArea(idA) now returns the area that
    // had idB.
    String tmpId=a.getId();
    a.setId(b.getId());
    b.setId(tmpId);
    areaCache.put(a.getId(), a);
    areaCache.put(b.getId(), b);
  }
  
  /**
   * Two areas swap their flags. This is a pure logical swap (and assumes that the flags
   * have a meaning).
   * @param idA
   * @param idB
   * @throws ValidationException if one of the areas does not exist.
   */
  public void swapFlags(String idA, String idB) throws ValidationException{
    if (idA == null)
      throw new IllegalArgumentException();
    if (idB == null)
      throw new IllegalArgumentException();
    if (idA.equals(idB))
      throw new IllegalArgumentException("your swapping-call does not make sense, ids must be different: " + idA);

    Area a=getArea(idA);
    Area b=getArea(idB);
    
    // beforeMarshal presumably serializes the in-memory state into the flags string, and
    // unmarshalComplete re-parses it after the swap, so the exchange takes effect on each area's
    // decoded state as well.
    a.beforeMarshal();
    b.beforeMarshal();
    
    String tmpFlags=a.getFlags();
    a.setFlags(b.getFlags());
    b.setFlags(tmpFlags);
    
    a.unmarshalComplete();
    b.unmarshalComplete();
  }

  
  
  
  /**
   * Sets the new z-position and tests if the z-position is unique within the subgroup it is in.
   * @param id
   * @param z
   * @return
   * @throws ValidationException
   */
  public Area setZ(String id, int z) throws ValidationException{
    Area a=getArea(id);
    SubGroup g2=getSubGroupOfArea(id);

    // Uniqueness is checked only against siblings in the same subgroup; the same z value in other
    // subgroups is allowed.
    for(int i=0; i<g2.getAreas().size(); ++i){
      Area oa=g2.getAreas().get(i);
      if (oa == a) continue;
      if (oa.getZ()==z){
        throw new ValidationException("failed to set z-position for "+id+"because the area "+oa.getId()+" has already the same z-position "+z);
      }
    } 
    a.setZ(z);
    return a;
  }
  

  
  /**
   * Removes all area's. It does not remove any group.
   * @param groupId
   * @return the removed areas
   */
  public List<Area> clearGroup(GroupId groupId){
    Group group = getGroup(groupId);
    List<Area> sorted = group.getSortedAreas();
    // Removes through removeArea so that areaCache is kept in step. The returned areas are
    // detached, with no parent document.
    for(Area a:sorted) {
      removeArea(a.getId());
    }
    
    return sorted;
  }
  
  /**
   * Removes all area's of a SubGroup. It does not remove any group.
   * @param groupId
   * @param subGroupId
   * @return the removed areas
   */
  public List<Area> clearGroup(GroupId groupId, SubGroupId subGroupId){
    Group group = getGroup(groupId);
    List<Area> sorted = group.getSubGroup(subGroupId).getSortedAreas();
    
    for(Area a:sorted) {
      removeArea(a.getId());
    }
    
    return sorted;
  }
  
  
  public boolean hasArea(String id){
    if (groups==null)
      return false;
    ensureAreaCache();
    return areaCache.containsKey(id);
  }
  
  public Area getArea(String id) throws ValidationException{
    ensureAreaCache();
    Area result=areaCache.get(id);
    if (result==null){
      throw new ValidationException("area does not exist "+id);
    }
    return result;
  }
  
  public Area changeId(String oldId, String newId) throws ValidationException{    
    ensureAreaCache();
    
    if (!hasArea(oldId)){
      throw new ValidationException("area with id "+oldId+" not in document");
    }
    if (hasArea(newId)){
      throw new ValidationException("cannot change "+oldId+" to "+newId+" because latter one already exists");
    }
    
    // Re-keying the cache here is what keeps getArea working after a rename, as in swapId.
    Area a=areaCache.remove(oldId);
    a.setId(newId);
    areaCache.put(newId, a);
    
    return a;
  }
  
  public void scanDocument() throws ValidationException{

    planesCache=null;
    initCache();
    
    for(Group g:this) {
      for(SubGroup sg:g){
        for(Area a: sg.getSortedAreas()){
          a.setParentDocument(this);
          if (a.getData()==null){
            throw new ValidationException("has no data: "+a.toString());
          }
          
          if (a.hasAbstraction(AreaProductionBackground.class)){
            AreaProductionBackground ar=a.getAbstraction(AreaProductionBackground.class);
          }
        }   
      }
    }
    
  }
  
  @Override
  public void unmarshalComplete() {
    // Called by the XML serializer after loading; it makes sure editorSettings is never null and
    // removes duplicate planes from the loaded list.
    if (editorSettings==null){
      editorSettings=new EditorSettings();
    }
    initCache();
  }
  
  public EditorSettings getEditorSettings(){
    if (editorSettings == null){
      unmarshalComplete();
    }
    editorSettings.parent=this;
    return editorSettings;
  }
  
  /**
   * Takes over the other document's lists and caches by reference, so both documents afterwards
   * share and mutate the same state.
   */
  protected void set(ProjectDocument document){
 
    this.articleId=document.articleId;
    this.versionModel=document.versionModel;
    this.versionSpecification=document.versionSpecification;
    this.planes=document.planes;
    this.planesCache=document.planesCache;
    this.editorSettings=document.editorSettings;
    this.groups=document.groups;
    this.areaCache=document.areaCache;
  }

  /**
   * Covers article id, editor settings, planes and groups in list order. The version attributes
   * and the transient caches are not part of the hash.
   */
  @Override
  public void hash(HashCalculator hc) {
    hc.update(articleId);
    hc.update(editorSettings);
    if(planes!=null) for (Plane plane:planes) hc.update(plane);
    if(groups!=null) for (Group g:groups) hc.update(g);
  }

  /**
   * Unchecked, which is why methods such as clearGroup can let it propagate without declaring it.
   */
  public static class ValidationException extends RuntimeException {

    private static final long serialVersionUID = 7986842031860475955L;

    public ValidationException() {}

    /**
     * @param message
     * @param cause
     */
    public ValidationException(String message, Throwable cause) {
      super(message, cause);
    }

    /**
     * @param message
     */
    public ValidationException(String message) {
      super(message);
    }

    /**
     * @param cause
     */
    public ValidationException(Throwable cause) {
      super(cause);
    }

    
  }

  
  /**
   * Transient map to store additional information about the state of
   * this document but not saving it into the file.
   */
  transient Map<String,Throwable> exceptionsCache = new HashMap<String, Throwable>();
  
  public void putException(String key, Throwable t){
    exceptionsCache.put(key, t);
  }
  
  public Throwable getException(String key){
    return exceptionsCache.get(key);
  }
  
  public Throwable removeException(String key){
    return exceptionsCache.remove(key);
  }
  
  public void clearExceptionsCache(){
    exceptionsCache.clear();
  }
}
