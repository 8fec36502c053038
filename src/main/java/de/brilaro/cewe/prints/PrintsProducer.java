package de.brilaro.cewe.prints;

import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.cewe.cart.ProducerContext;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ordertxt.model.TxTMetafile;
import de.brilaro.cewe.prints.model.Print;
import de.brilaro.cewe.prints.util.UtilPrint;
import de.brilaro.cewe.prints.util.UtilPrintProduction;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.xtci.model.OrderPosition;
import de.brilaro.cewe.xtci.model.OrderPositionPart;
import de.brilaro.core.text.UtilText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

import std.None;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;

/**
 * This implementation of an {@link XTCIProducer} produces an order position for each {@link Print} in its
 * configured {@link CWProject}. When post processing, all order positions with an article id produced here are
 * merged into a single order position per article id, which contains all parts of the merged positions.
 */
public class PrintsProducer implements XTCIProducer {

    /**
     * The article ids of the order positions produced by this producer. Positions with one of these ids are merged
     * in {@link #postProcessPositions(List)}.
     */
    private List<Integer> registeredArtIds = new ArrayList<>();

    @Override
    public List<OrderPosition> produce(ProducerContext ctx, int amountOfOverallOrders) throws Exception {
        CWProjectAbstractPrints project = (CWProjectAbstractPrints) ctx.getProject();
        String title = (project).getDisplayName();

        XTCIFulfillmentProcessor.PrintProducerProgress progress = new XTCIFulfillmentProcessor.PrintProducerProgress(ctx.getProject().getId());


        progress.setCurrentStage(XTCIFulfillmentProcessor.PurchaseProgressStage.PREPARE);


        List<OrderPosition> orderPositions = new ArrayList<>();
        int cnt = 0;
        for (Print print : project.getPrints()) {
            // each print becomes its own order position with a single part
            final OrderPosition orderPosition = new OrderPosition();
            orderPosition.initParts();
            orderPosition.setArchive(false);
            orderPosition.setArtId(UtilPrint.getXtciArticleId(ctx.getCWResources(), print));
            // Every produced art id is recorded, including duplicates, so postProcessPositions
            // knows which positions to merge; the list is never cleared, so ids from earlier calls
            // on this instance also count.
            registeredArtIds.add(orderPosition.getArtId());
            orderPosition.setTitle(clampTitle(title));
            orderPosition.setOptimize(true);
            orderPosition.setUnitsPerMM(10); // 10 units per millimeter => 100 units per cm => 254 units per inch
            // Scaling by the overall order count here means the part quantity below carries the
            // same multiplied value.
            orderPosition.setQuantity(print.quantity().get() * amountOfOverallOrders);
            orderPosition.setLabMontage(isLabMontageAllowed());

            OrderPositionPart orderPositionPart = new OrderPositionPart();
            ProducerContext.FileType fileType = ProducerContext.FileType.JPG;
            IGraphics.IImageFormat format = IGraphics.IImageFormat.JPEG;

            if (ctx.getHintFileType() == ProducerContext.FileType.PNG) {
                fileType = ProducerContext.FileType.PNG;
                format = IGraphics.IImageFormat.PNG;

            }
            // The file is keyed by the print's image descriptor and file type, so a JPG and a PNG
            // run for the same print use different files.
            File imageFile = ctx.reuseFile(UtilPrint.getPrintImageDescriptor(print), fileType);
            if (!imageFile.exists()) { // an image which already exists from a previous run is reused
                UtilPrintProduction.savePrintProductionToFile(SkiaGraphics.getInstance(), ctx.getCWResources(), ctx.getVFSPool(), print, imageFile, format, ctx.getHintCompressionQuality());
            }

            orderPositionPart.setFilename(imageFile.getAbsolutePath());
            // The cast truncates lengths above Integer.MAX_VALUE.
            orderPositionPart.setFilesize((int) imageFile.length());
            orderPositionPart.setOptimize(true);
            // cnt numbers the parts across all positions of this call, starting at 0, not per
            // position.
            orderPositionPart.setOrderPartId(cnt);
            orderPositionPart.setQuantity(orderPosition.getQuantity());
            // the readable name of the print's resource is sanitized before it is used as text
            orderPositionPart.setText(UtilText.sanitize(DS.getReadableName(DS.get(ctx.getVFSPool(), print.resource().get()).get())));
            orderPositionPart.setType("file");


            orderPosition.getParts().getParts().add(orderPositionPart);
            orderPositions.add(orderPosition);

            // report the progress of the produced prints
            progress.setCurrentPrint(print.resource().get());
            // Progress is reported before cnt is incremented, so it runs from 0 towards but never
            // reaches 1 inside the loop; with 4 prints it reports 0, 0.25, 0.5 and 0.75.
            ctx.notifyProgress(progress.setProgress((float) cnt / (float) project.getPrints().size()));
            cnt++;
            if (ctx.isInterrupted()) {
                throw new InterruptedException();
            }
        }
        // The project meta file is attached only once, to the last position, and skipped when
        // there are no prints or it could not be created.
        TxTMetafile metafile = produceProjectFile(ctx);
        if (metafile != null && orderPositions.size() > 0) {
            OrderPosition lastOrder = orderPositions.get(orderPositions.size() - 1);
            if (lastOrder.getParts() != null && lastOrder.getParts().getParts() != null) {
                orderPositions.get(orderPositions.size() - 1).getParts().getParts().add(metafile.asOrderPositionPart());
            }
        }

        return orderPositions;
    }

    @Override
    public List<OrderPosition> postProcessPositions(List<OrderPosition> positions) throws Exception {
        List<OrderPosition> toReturn = new ArrayList<>();

        Map<Integer,PositionData> positionDataMap = new HashMap<>();

        // One title is shared by all merged positions: the last non-null title seen across every
        // registered position, or an empty string if none had one.
        String name = "";

        for(OrderPosition pos : positions){
            if(registeredArtIds.contains(pos.getArtId())){
                if(positionDataMap.get(pos.getArtId())==null){
                    positionDataMap.put(pos.getArtId(), new PositionData());
                }
                if(pos.getTitle()!=null){
                    name = pos.getTitle();
                }
                PositionData positionData = positionDataMap.get(pos.getArtId());
                positionData.quantity = positionData.quantity + pos.getQuantity();
                // Only the payload of the last position per art id survives the merge.
                positionData.wdyOrderPayload = pos.getWdyOrderPayload();
                if(pos.getParts()!=null && pos.getParts().getParts()!=null){
                    for(OrderPositionPart part : pos.getParts().getParts()){
                        positionData.parts.add(part);
                    }
                }
                positionDataMap.put(pos.getArtId(), positionData);
            } else {
                toReturn.add(pos);
            }
        }

        // HashMap iteration gives the merged positions no defined order.
        for(Map.Entry<Integer,PositionData> entry : positionDataMap.entrySet()){
            OrderPosition orderPosition = new OrderPosition();
            orderPosition.initParts();
            orderPosition.setArchive(false);
            orderPosition.setArtId(entry.getKey());
            orderPosition.setQuantity(entry.getValue().quantity);
            orderPosition.setTitle(name);
            orderPosition.setOptimize(true);
            orderPosition.setUnitsPerMM(10); // 10 units per millimeter => 100 units per cm => 254 units per inch
            orderPosition.setWdyOrderPayload(entry.getValue().wdyOrderPayload);
            orderPosition.setLabMontage(isLabMontageAllowed());

            orderPosition.getParts().getParts().addAll(entry.getValue().parts);

            toReturn.add(orderPosition);
        }

        return toReturn;
    }

    /**
     * Creates a special .rcwx file, which adds meta information from the current project to the final order.
     *
     * @param ctx The Fulfillmentcontext which is required to access for the actual (active) CWProject.
     * @return The {@link TxTMetafile} containing the created rcwx file, or null if it could not be created.
     */
    public static TxTMetafile produceProjectFile(ProducerContext ctx) {
        // Any exception is logged and turned into null, so a missing meta file never fails the
        // order.
        try {
            CWProject<?> cwProject = ctx.getProject();
            File destFile = ctx.newFile(ProducerContext.FileType.RCWX);
            Result<None, DSErr> exported = cwProject.getProjects().exportRCWX(cwProject.getId(), destFile).
                    logErr();

            if (exported.hasErr()) {
                return null;
            }

            //noinspection ResultOfMethodCallIgnored
            exported.get();

            return new TxTMetafile(destFile);
        } catch (Exception nsve) {
            LoggerFactory.getLogger(PrintsProducer.class.getSimpleName()).error("not able to add project-meta-file",nsve);
            return null;
        }
    }

    /**
     * Clamps a given title to at most 128 characters.
     *
     * @param title The original order title
     * @return The shortened title, or an empty string if the title is null.
     * @see OrderPosition#setTitle(String)
     */
    public static String clampTitle(String title) {
        if (title == null) {
            return "";
        }
        // For example a 200 character title keeps its first 128 characters; shorter titles are
        // returned whole.
        return title.substring(0, Math.min(128, title.length()));
    }

    /**
     * Use this property, to know if we could produce LabMontages or not.
     *
     * @return true if lab montages are allowed for the produced order positions
     */
    protected boolean isLabMontageAllowed() {
        return true;
    }

    /**
     * Accumulates the merge state for one art id; quantity starts at 0 so the first position's
     * quantity is added to it.
     */
    private class PositionData {

        Integer quantity = 0;
        List<OrderPositionPart> parts = new ArrayList<>();
        Object wdyOrderPayload = null;

    }
}
