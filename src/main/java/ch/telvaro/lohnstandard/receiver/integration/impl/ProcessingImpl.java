/*
 * Lets users search received salary declarations, view them grouped in parent/child trees, print
 * selected ones as PDF, and mark them processed or removed. findProcessingData filters
 * DECLARE_SALARY rows with a criteria query and walks each match up its parent chain with
 * buildProcessingTree. It then merges chains that share a root and converts the merged trees with
 * buildProcessing. The state of a declaration is taken from its internalstate row with the highest
 * id: isInState reads it, and process appends a new row to change it. Declaration details come
 * from the injected salary declaration service, and the PDF comes from the injected XSL
 * transformer.
 */
package ch.telvaro.lohnstandard.receiver.integration.impl;

import ch.telvaro.lohnstandard.receiver.hibernate.Internalstate;
import ch.telvaro.lohnstandard.receiver.hibernate.Salarydeclaration;
import ch.telvaro.lohnstandard.receiver.integration.AbstractHibernateService;
import ch.telvaro.lohnstandard.receiver.shared.InternalState;
import ch.telvaro.lohnstandard.receiver.shared.bi.IProcessing;
import ch.telvaro.lohnstandard.receiver.shared.bi.ISalaryDeclaration;
import ch.telvaro.lohnstandard.receiver.shared.bi.IXslTransformer;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.LanguageCodeType;
import ch.telvaro.lohnstandard.receiver.shared.bi.integration.OperationType;
import ch.telvaro.lohnstandard.receiver.shared.bi.processing.MultipleProcessingSalaryDeclarations;
import ch.telvaro.lohnstandard.receiver.shared.bi.processing.MultipleProcessingSalaryDeclarationsTree;
import ch.telvaro.lohnstandard.receiver.shared.bi.processing.Processing;
import ch.telvaro.lohnstandard.receiver.shared.bi.processing.ProcessingCriteria;
import ch.telvaro.lohnstandard.receiver.shared.bi.processing.ProcessingSalaryDeclaration;
import ch.telvaro.lohnstandard.receiver.shared.bi.processing.ProcessingSalaryDeclarationTree;
import ch.telvaro.lohnstandard.receiver.shared.exception.NotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Required;

public class ProcessingImpl extends AbstractHibernateService implements IProcessing   {

    private static final Log LOG = LogFactory.getLog(ProcessingImpl.class);

    private IXslTransformer processingTransformer;    
    private ISalaryDeclaration salaryDeclarationService;

    
	public MultipleProcessingSalaryDeclarationsTree findProcessingData(ProcessingCriteria processingRequest)
	{
		DetachedCriteria criteria = DetachedCriteria.forClass(Salarydeclaration.class);
		// Only DECLARE_SALARY declarations are searched, newest receive timestamp first. Each
		// criterion below is added only when its request field is non-null, so a request with
		// every field null matches all of them.
		criteria.add(Restrictions.eq("operation", OperationType.DECLARE_SALARY.toString()));
		criteria.addOrder(Order.desc("receivets"));

		if (null!=processingRequest.getFromDate())
		{
			criteria.add(Restrictions.ge("receivets", processingRequest.getFromDate().toGregorianCalendar().getTime()));
		}
		if (null!=processingRequest.getUntilDate())
		{
			criteria.add(Restrictions.le("receivets", processingRequest.getUntilDate().toGregorianCalendar().getTime()));
		}
		if (null!=processingRequest.getUser())
		{
			// Joins the internalstates association, so a declaration matches when any of its state
			// rows names this user, not only the latest one.
			criteria.createCriteria("internalstates").add(Restrictions.eq("user", processingRequest.getUser()));
		}
		if (null!=processingRequest.getCustomerIdentity())
		{
			// Customer and contract ids match as case-insensitive substrings, so 123 matches
			// ABC1234. The domain gets no added wildcards, so it must match whole, ignoring case,
			// unless the caller supplies % itself.
			criteria.add(Restrictions.ilike("customerid", "%"+processingRequest.getCustomerIdentity()+"%"));
		}
		if (null!=processingRequest.getContractIdentity())
		{
		    criteria.add(Restrictions.ilike("contractid", "%"+processingRequest.getContractIdentity()+"%"));
		}
		if (null!=processingRequest.getDomain())
		{
		    criteria.add(Restrictions.ilike("domain", processingRequest.getDomain()));
		}

		List<Salarydeclaration> result = getSalaryDeclarations(criteria);
		MultipleProcessingSalaryDeclarationsTree tree=new MultipleProcessingSalaryDeclarationsTree();
		ArrayList<ProcessingTree> rootProcessingTrees=new ArrayList<ProcessingTree>();
		for (Salarydeclaration sd :result)
		{
			// The state filter runs in memory after loading; a state of -1 selects declarations
			// that are ready for processing or processed.
			if (processingRequest.getState()!=null&&!isInState(sd,processingRequest.getState()))
			{
				continue;
			}
			ProcessingTree current=new ProcessingTree(sd);
			// Each match gets its own chain from itself up to its topmost ancestor, with the match
			// at the bottom, and only the chain's root is kept.
			buildProcessingTree(current,new ArrayList<Integer>());  
			rootProcessingTrees.add(current.getRoot());
		}

		// Chains with the same root declaration id are merged into the first one seen. For
		// example, chains A-B-C and A-B-D become one tree A-B with children C and D.
		HashMap<Integer,ProcessingTree> rootProcessingTreesMapping=new HashMap<Integer,ProcessingTree>();
		for (ProcessingTree processingTree: rootProcessingTrees)
		{
			ProcessingTree first=rootProcessingTreesMapping.get(processingTree.getSalarydeclaration().getId());
			if (first==null)
			{
				rootProcessingTreesMapping.put(processingTree.getSalarydeclaration().getId(), processingTree);
			}
			else {
				mergeRootProcessingTrees(first,processingTree);
			}
		}
		// HashMap iteration order decides the order of the returned trees, so that order need not
		// follow the query's receive timestamp order.
		for (ProcessingTree processingTree: rootProcessingTreesMapping.values())
		{
			ProcessingSalaryDeclarationTree t=new ProcessingSalaryDeclarationTree();
			tree.getProcessingSalaryDeclarationTree().add(t);
			buildProcessing(t,processingTree);
		}
		
		return tree;
	}


	/* 
	   there can exist more than on internalstate entries for a salarydeclaration. 
	   The actual state of a salarydeclaration is the state of the last internalstate entry.
	*/
	private boolean isInState(Salarydeclaration sd, Integer state)
	{
		// Sorts a copy of the state rows by id descending, so index 0 holds the highest id. At
		// least one row is required, since get(0) on an empty list throws
		// IndexOutOfBoundsException.
		List<Internalstate> isl=new ArrayList<Internalstate>(sd.getInternalstates());
		Collections.sort(isl, new Comparator<Internalstate>() {
			@Override
			public int compare(Internalstate o1, Internalstate o2) {
				return o1.getId()<o2.getId()?1:-1;
			}});
		// -1 acts as a wildcard for the two states READYFORPROCESSING and PROCESSED; any other
		// value must equal the newest state exactly.
		if (state!=null&&state!=-1)
		{
			return isl.get(0).getState().intValue()==state.intValue();  
		}
		else
		{
			return (isl.get(0).getState().intValue()==InternalState.READYFORPROCESSING.toInteger())||
			 	   (isl.get(0).getState().intValue()==InternalState.PROCESSED.toInteger());
		}
	}


	/**
	 * Loads the public and internal views of each listed declaration into one
	 * MultipleProcessingSalaryDeclarations and transforms it to PDF. An id the service cannot find
	 * ends the call with NotFoundException.
	 */
	public byte[] getProcessingPdf(Processing processing,LanguageCodeType locale) throws NotFoundException
	{
		// transform into pdf
		MultipleProcessingSalaryDeclarations m=new MultipleProcessingSalaryDeclarations();
		String domain=null;
		for (int i=0;i<processing.getSalaryDeclarationID().size(); i++)
		{
			ProcessingSalaryDeclaration processingSalaryDeclaration=new ProcessingSalaryDeclaration();
			m.getProcessingSalaryDeclaration().add(processingSalaryDeclaration);
			
			int salarydeclarationPkId=processing.getSalaryDeclarationID().get(i).intValue();
			
			processingSalaryDeclaration.setSalaryDeclaration(salaryDeclarationService.findSalaryDeclaration(salarydeclarationPkId));
			processingSalaryDeclaration.setSalaryDeclarationInternal(salaryDeclarationService.findSalaryDeclarationInternal(salarydeclarationPkId));
			// Overwritten on each pass, so the domain of the last listed declaration selects the
			// transformation for all of them; with an empty list the transformer gets a null
			// domain.
			domain=processingSalaryDeclaration.getSalaryDeclaration().getDomain().toString();
		}
		
		return processingTransformer.transform(domain, m, "application/pdf", locale, Collections.EMPTY_MAP);
	}
	
	public void processDocuments(Processing documents) {
		// Processing and removal both go through process and differ only in the state they write.
		process(documents,InternalState.PROCESSED);
	}

	public void removeDocuments(Processing documents) {
		process(documents,InternalState.REMOVED);
	}

	private void process(Processing documents,InternalState state) {
		List<Integer> ids=new ArrayList<Integer>();
		for (int i=0;i<documents.getSalaryDeclarationID().size(); i++)
		{
			ids.add(documents.getSalaryDeclarationID().get(i).intValue());
		}
		// Only declarations that getSalaryDeclarations returns for these ids and
		// READYFORPROCESSING get a new row; the others stay unchanged. The new row is appended to
		// the collection, and every earlier row is kept as history.
		for (Salarydeclaration sd:getSalaryDeclarations(ids,InternalState.READYFORPROCESSING)) {
			Internalstate internalstate=new Internalstate();
			internalstate.setSalarydeclaration(sd);
			internalstate.setTs(new Date());
			internalstate.setState(state.toInteger());
			internalstate.setUser(documents.getUser()); // the user who changed the state
			sd.getInternalstates().add(internalstate);
			dao.update(sd);
		}
	}

	/**
	 * Recursively copies a ProcessingTree into the shared tree type, loading both views of each
	 * declaration from the service. When a declaration is not found, a warning is logged, the node
	 * keeps a ProcessingSalaryDeclaration without the missing view, and its children are skipped.
	 */
	private void buildProcessing(ProcessingSalaryDeclarationTree tree,ProcessingTree processingTree) {
		try
		{
			int salarydeclarationPkId=processingTree.getSalarydeclaration().getId();
			
			ProcessingSalaryDeclaration processingSalaryDeclaration=new ProcessingSalaryDeclaration();
			tree.setProcessingSalaryDeclaration(processingSalaryDeclaration);
	
			processingSalaryDeclaration.setSalaryDeclaration(salaryDeclarationService.findSalaryDeclaration(salarydeclarationPkId));
			processingSalaryDeclaration.setSalaryDeclarationInternal(salaryDeclarationService.findSalaryDeclarationInternal(salarydeclarationPkId));
		} catch (NotFoundException e)
		{
			LOG.warn(e);
			return;
		}

		for (int i=0; i< processingTree.childSize(); i++)
		{
			ProcessingSalaryDeclarationTree newTree=new ProcessingSalaryDeclarationTree();
			tree.getProcessingSalaryDeclarationTree().add(newTree);
			buildProcessing(newTree,processingTree.getChild(i));
		}
	}

	/**
	 * Follows toMerge down its first child at each level, which is enough because an unmerged
	 * chain has at most one child per node. At the first level where processingTree lacks that
	 * declaration, the rest of the chain is attached there. If the two chains match to the end,
	 * nothing is added, so the same chain twice collapses into one.
	 */
	private void mergeRootProcessingTrees(ProcessingTree processingTree,ProcessingTree toMerge) {
		ProcessingTree toMergeChild=toMerge.getChild(0);
		if (null==toMergeChild)
			return;
		
		ProcessingTree child=processingTree.getChild(toMergeChild.getSalarydeclaration());
		if (child==null)
		{
			processingTree.addChild(toMergeChild);
			toMergeChild.setParent(processingTree);
		}
		else
		{
			mergeRootProcessingTrees(child, toMergeChild);
		}
	}

	/**
	 * Builds the chain upward: each step asks the dao for the parent of the current node, places
	 * it in a new node above, and recurses. The walk stops when there is no parent or when the
	 * parent's id was already visited in this chain.
	 */
	private void buildProcessingTree(ProcessingTree processingTree,List<Integer> loopPreventionList) {
		
		Salarydeclaration salarydeclaration=dao.getParentSalaryDeclaration(processingTree.getSalarydeclaration().getId());
		if (null==salarydeclaration)
			return; // root element reached
		if (loopPreventionList.contains(salarydeclaration.getId()))
		{
			return; // prevent loops
		}
		loopPreventionList.add(salarydeclaration.getId());
		ProcessingTree processingParent=new ProcessingTree(salarydeclaration);
		processingParent.addChild(processingTree);
		processingTree.setParent(processingParent);
		buildProcessingTree(processingParent,loopPreventionList);  
	}

	
	
	/**
	 * A node of an in-memory declaration tree, linked both ways: parent is used to walk to the
	 * root, and childs is used to build the result.
	 */
	private static class ProcessingTree
	{
		private ProcessingTree parent;
		private Salarydeclaration current;
		private List<ProcessingTree> childs=new ArrayList<ProcessingTree>();
		public ProcessingTree(Salarydeclaration salarydeclaration) {
			current=salarydeclaration;
		}
		public Salarydeclaration getSalarydeclaration() {
			return current;
		}
		public int childSize()
		{
			return childs.size();
		}
		public ProcessingTree getChild(int index)
		{
			// Out-of-range indexes return null, which mergeRootProcessingTrees uses to detect the
			// end of a chain.
			if (index>=0&&index<childs.size())
			{
				return childs.get(index);
			}
			else
			{
				return null;
			}
		}
		public ProcessingTree getChild(Salarydeclaration salarydeclaration)
		{
			for (ProcessingTree processingTree:childs)
			{
				// Compares declaration ids rather than object identity, so nodes from separately
				// built chains match when they name the same declaration.
				if (processingTree.current.getId().equals(salarydeclaration.getId()))
				{
					return processingTree;
				}
			}
			return null;
		}
		public void addChild(ProcessingTree processingTree)
		{
			childs.add(processingTree);
		}
		public void setParent(ProcessingTree parent) {
			this.parent = parent;
		}
		/**
		 * Walks parent links up to the node that has none; for a chain from buildProcessingTree,
		 * this is the topmost ancestor found.
		 */
		public ProcessingTree getRoot() {
			ProcessingTree processingTree=this;
			while (processingTree.parent!=null)
			{
				processingTree=processingTree.parent;
			}
			return processingTree;
		}
	}


	@Required
	public void setProcessingTransformer(IXslTransformer processingTransformer) {
		this.processingTransformer = processingTransformer;
	}
	@Required
	public void setSalaryDeclarationService(ISalaryDeclaration salaryDeclarationService) {
		this.salaryDeclarationService = salaryDeclarationService;
	}
	
	
}
