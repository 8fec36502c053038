/*
 * Produces the full order positions for a project, choosing a document generator in the same order
 * as the converter: single generator first, multiple generator as fallback, and a RuntimeException
 * when neither exists. In the single case, a missing production density on the context is first
 * derived from the article id of a ProjectDocument model, before the document is produced; for
 * other models only a warning is logged. Each TxTDocument becomes one position through
 * asOrderPosition with its default flags. postProcessPositions passes its input through unchanged.
 */
package de.brilaro.cewe.ordertxt;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ordertxt.model.TxTDocument;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.model.OrderPosition;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class OrderTxTProducer implements XTCIProducer {
    @Override
    public List<OrderPosition> produce(ProducerContext producerContext, int productionDensity) throws Exception {

        CWProject<?> projectManager = producerContext.getProject();

        if (projectManager.getAbstraction(OrderTxTModelGenerator.class).isPresent()) {
            OrderTxTModelGenerator orderTxTModelGenerator = projectManager.getAbstraction(OrderTxTModelGenerator.class).get();

            // Only a null density on the context is filled in; an existing value is kept. The int
            // parameter is passed on to produceDocument as given and is not affected by this step.
            if (producerContext.getProductionDensity() == null) {
                // Only a ProjectDocument model offers the article id used to look the density up.
                if (producerContext.getProject().getModel().get() instanceof ProjectDocument) {
                    ProjectDocument projectDocument = (ProjectDocument) producerContext.getProject().getModel().get();
                    producerContext.setProductionDensity(producerContext.getCWResources().getConstructionManualsProvider().getProductionDensity(projectDocument.getArticleIdAsInt()));
                } else {
                    LoggerFactory.getLogger(this.getClass()).warn("cannot derive a ProductionDensity in the current context. Must be set by {}", orderTxTModelGenerator);
                }
            }

            List<OrderPosition> res = new ArrayList<>();
            // asOrderPosition() uses archive false, optimize true and labMontage true.
            res.add(orderTxTModelGenerator.produceDocument(producerContext, productionDensity).asOrderPosition());

            return res;
        } else if (projectManager.getAbstraction(OrderTxTMultipleModelGenerator.class).isPresent()) {
            OrderTxTMultipleModelGenerator orderTxTModelGenerator = projectManager.getAbstraction(OrderTxTMultipleModelGenerator.class).get();

            // This branch never tries to derive a density and logs the warning on every call, even
            // when the context already holds one.
            LoggerFactory.getLogger(this.getClass()).warn("cannot derive a ProductionDensity in the current context. Must be set by {}", orderTxTModelGenerator);

            List<OrderPosition> res = new ArrayList<>();
            List<TxTDocument> docs = orderTxTModelGenerator.produceDocument(producerContext, productionDensity);
            for (TxTDocument doc : docs) {
                res.add(doc.asOrderPosition());
            }

            return res;
        } else {
            throw new RuntimeException("the projectmanager " + producerContext.getProject() + " does not support any known abstraction for xtci");
        }
    }

    @Override
    public List<OrderPosition> postProcessPositions(List<OrderPosition> producedOrderPositions) throws Exception {
        return producedOrderPositions;
    }
}
