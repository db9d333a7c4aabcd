/*
 * Converts a question tree between the transfer DTOs of at.letto.testfrage.dto and the database
 * entities of daten.database, in both directions: questions, sub-questions, answers, Moodle texts,
 * Moodle files, dataset definitions and images. The map overloads build entities from DTOs, and
 * the mapDto overloads build DTOs from entities. Nested lists go through the protected list
 * helpers, which call back into the single-object overloads. Every method shares one
 * CycleAvoidingMappingContext for the whole call. Each method registers its new target in the
 * context before filling any field, so a parent reached again through a child resolves to the
 * object already under construction instead of recursing without end.
 */
package at.letto.testquestion.service;

import at.letto.dto.CycleAvoidingMappingContext;
import at.letto.testfrage.dto.AnswerDTO;
import at.letto.testfrage.dto.ImageDTO;
import at.letto.testfrage.dto.MoodleDatasetDefinitionDTO;
import at.letto.testfrage.dto.MoodleFileDTO;
import at.letto.testfrage.dto.MoodleTextDTO;
import at.letto.testfrage.dto.QuestionDTO;
import at.letto.testfrage.dto.SubQuestionDTO;

import daten.database.Answer;
import daten.database.Image;
import daten.database.MoodleDatasetDefinition;
import daten.database.MoodleFile;
import daten.database.MoodleText;
import daten.database.Question;
import daten.database.SubQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own. All memory of what has already been converted lives in the context
 * passed to every call, so the caller must pass the same context through one whole conversion to
 * keep shared objects shared.
 */
public class QuestionMapperImpl implements QuestionMapper {

    /**
     * Builds a Question entity from a QuestionDTO. Scalar fields are copied directly, while
     * dataset definitions, sub-questions and Moodle texts are converted through the list helpers
     * with the same context.
     */
    @Override
    public Question map(QuestionDTO q, CycleAvoidingMappingContext context) {
        // If this DTO has already been converted within this context, the existing entity is
        // returned, so one DTO reached twice yields one entity.
        Question target = context.getMappedInstance(q, Question.class);
        if ( target != null ) {
            return target;
        }

        if ( q == null ) {
            return null;
        }

        Question question = new Question();
        // Registering before any field is set is what ends cycles. For example, map(q) stores q→Q,
        // then maps a SubQuestionDTO sq whose parent is q. map(sq) calls map(q) again, finds Q in
        // the context, and returns it at once, so S.parent is Q and the recursion stops.
        context.storeMappedInstance( q, question );

        question.setRandomDataset( q.isRandomDataset() );
        question.setKonstanteMitProzent( q.isKonstanteMitProzent() );
        question.setId( q.getId() );
        question.setMd5( q.getMd5() );
        question.setName( q.getName() );
        question.setPunkte( q.getPunkte() );
        question.setQuestionType( q.getQuestionType() );
        question.setRevNrServer( q.getRevNrServer() );
        question.setIdUser( q.getIdUser() );
        // The helper may return null for a null source list. The entity field is then set to null
        // rather than to an empty list.
        question.setDatasetDefinitions( moodleDatasetDefinitionDTOListToMoodleDatasetDefinitionList( q.getDatasetDefinitions(), context ) );
        question.setSubQuestions( subQuestionDTOListToSubQuestionList( q.getSubQuestions(), context ) );
        question.setAbzug( q.getAbzug() );
        question.setHidden( q.getHidden() );
        question.setTag( q.getTag() );
        question.setNoAutoCorrect( q.getNoAutoCorrect() );
        question.setSingle( q.getSingle() );
        question.setAnswerNumbering( q.getAnswerNumbering() );
        question.setUnitGradingType( q.getUnitGradingType() );
        question.setUnitPenalty( q.getUnitPenalty() );
        question.setShowUnits( q.getShowUnits() );
        question.setUnitsLeft( q.getUnitsLeft() );
        question.setSynchronize( q.getSynchronize() );
        question.setMaxima( q.getMaxima() );
        question.setResponseFormat( q.getResponseFormat() );
        question.setResponseFieldLines( q.getResponseFieldLines() );
        question.setAttachments( q.getAttachments() );
        question.setUsecase( q.getUsecase() );
        question.setUnits( q.getUnits() );
        question.setPlugins( q.getPlugins() );
        question.setSendToParser( q.isSendToParser() );
        question.setStreng( q.isStreng() );
        question.setUseSymbolicMode( q.isUseSymbolicMode() );
        question.setShuffleAnswers( q.getShuffleAnswers() );
        question.setQuestionInfo( q.getQuestionInfo() );
        question.setAddDocumentsPossible( q.isAddDocumentsPossible() );
        question.setAbzugMax( q.getAbzugMax() );
        // Moodle texts are appended to the list the new Question already holds rather than set.
        // When that list is null, the DTO's texts are not transferred at all, and a null DTO list
        // also leaves the entity list unchanged.
        if ( question.getMoodleTexte() != null ) {
            List<MoodleText> moodleTexte = moodleTextDTOListToMoodleTextList(q.getMoodleTexte(), context );
            if ( moodleTexte != null ) {
                question.getMoodleTexte().addAll(moodleTexte);
            }
        }

        return question;
    }

    /**
     * Builds a SubQuestion entity from its DTO, using the same lookup, null and register-first
     * sequence as the Question overload.
     */
    @Override
    public SubQuestion map(SubQuestionDTO sq, CycleAvoidingMappingContext context) {
        SubQuestion target = context.getMappedInstance(sq, SubQuestion.class);
        if ( target != null ) {
            return target;
        }

        if ( sq == null ) {
            return null;
        }

        SubQuestion subQuestion = new SubQuestion();
        context.storeMappedInstance( sq, subQuestion );

        subQuestion.setShuffleAnswers( sq.getShuffleAnswers() );
        subQuestion.setSchwierigkeit( sq.getSchwierigkeit() );
        subQuestion.setId( sq.getId() );
        subQuestion.setGrade( sq.getGrade() );
        subQuestion.setMode( sq.getMode() );
        subQuestion.setName( sq.getName() );
        // Answers are converted before the parent. Each answer's own parent lookup therefore finds
        // this SubQuestion, which was already stored at the start of this method.
        subQuestion.setAnswers( answerDTOListToAnswerList( sq.getAnswers(), context ) );
        subQuestion.setMaxima( sq.getMaxima() );
        // When this sub-question is reached from map(QuestionDTO), the parent DTO is already
        // registered, so this returns the Question being built. When a SubQuestionDTO is mapped on
        // its own, its parent Question is converted here in full.
        subQuestion.setParent( map( sq.getParent(), context ) );
        subQuestion.setPluginInfo( sq.getPluginInfo() );

        return subQuestion;
    }

    /**
     * Builds an Answer entity from an AnswerDTO. Every field is a direct copy except the parent
     * sub-question, which goes through the context-aware map.
     */
    @Override
    public daten.database.Answer map(AnswerDTO a, CycleAvoidingMappingContext context) {
        daten.database.Answer target = context.getMappedInstance(a, daten.database.Answer.class);
        if ( target != null ) {
            return target;
        }

        if ( a == null ) {
            return null;
        }

        daten.database.Answer answer = new daten.database.Answer();
        context.storeMappedInstance( a, answer );

        answer.setId( a.getId() );
        // Resolves the parent SubQuestionDTO. Inside a sub-question conversion this returns the
        // SubQuestion already stored, so the answer and its sub-question point at each other
        // without loops.
        answer.setParent( map( a.getParent(), context ) );
        answer.setFraction( a.getFraction() );
        answer.setFormat( a.getFormat() );
        answer.setText( a.getText() );
        answer.setFeedback( a.getFeedback() );
        answer.setTolerance( a.getTolerance() );
        answer.setCorrectAnswerFormat( a.getCorrectAnswerFormat() );
        answer.setCorrectAnswerLength( a.getCorrectAnswerLength() );
        answer.setMaxima( a.getMaxima() );
        answer.setAnswer( a.getAnswer() );
        answer.setEinheit( a.getEinheit() );

        return answer;
    }

    /**
     * Builds a MoodleText entity. Its files are converted through the list helper, and each file
     * in turn refers back to this text.
     */
    @Override
    public MoodleText map(MoodleTextDTO t, CycleAvoidingMappingContext context) {
        MoodleText target = context.getMappedInstance(t, MoodleText.class);
        if ( target != null ) {
            return target;
        }

        if ( t == null ) {
            return null;
        }

        MoodleText moodleText = new MoodleText();
        context.storeMappedInstance( t, moodleText );

        moodleText.setText( t.getText() );
        moodleText.setId( t.getId() );
        // Because this text was stored at the start of the method, each file's parent lookup
        // returns this same MoodleText instance.
        moodleText.setFiles( moodleFileDTOListToMoodleFileList( t.getFiles(), context ) );
        moodleText.setFormat( t.getFormat() );

        return moodleText;
    }

    /**
     * Builds a MoodleFile entity from its DTO, converting the image and the parent text through
     * the context.
     */
    @Override
    public daten.database.MoodleFile map(MoodleFileDTO f, CycleAvoidingMappingContext context) {
        daten.database.MoodleFile target = context.getMappedInstance(f, daten.database.MoodleFile.class);
        if ( target != null ) {
            return target;
        }

        if ( f == null ) {
            return null;
        }

        daten.database.MoodleFile moodleFile = new daten.database.MoodleFile();
        context.storeMappedInstance( f, moodleFile );

        moodleFile.setTagWidth( f.getTagWidth() );
        moodleFile.setTagHeight( f.getTagHeight() );
        moodleFile.setTagAlt( f.getTagAlt() );
        moodleFile.setTagTitle( f.getTagTitle() );
        moodleFile.setTagStyle( f.getTagStyle() );
        // The image goes through map(ImageDTO). That method carries no fields over, so only a
        // matching Image instance, or null, ends up here.
        moodleFile.setImage( map( f.getImage(), context ) );
        moodleFile.setFilename( f.getFilename() );
        // Reached from a text's file list, the parent DTO is already registered, and this returns
        // the MoodleText that owns the file.
        moodleFile.setParent( map( f.getParent(), context ) );
        moodleFile.setBreite( f.getBreite() );
        // Narrows the DTO id to int for the entity. An id outside the int range does not survive
        // this cast unchanged.
        moodleFile.setId( (int) f.getId() );

        return moodleFile;
    }

    /**
     * Builds a MoodleDatasetDefinition entity by copying its scalar fields one by one. No parent
     * Question is assigned in this direction.
     */
    @Override
    public daten.database.MoodleDatasetDefinition map(MoodleDatasetDefinitionDTO ds, CycleAvoidingMappingContext context) {
        daten.database.MoodleDatasetDefinition target = context.getMappedInstance(ds, daten.database.MoodleDatasetDefinition.class);
        if ( target != null ) {
            return target;
        }

        if ( ds == null ) {
            return null;
        }

        daten.database.MoodleDatasetDefinition moodleDatasetDefinition = new daten.database.MoodleDatasetDefinition();
        context.storeMappedInstance( ds, moodleDatasetDefinition );

        moodleDatasetDefinition.setItems( ds.getItems() );
        moodleDatasetDefinition.setStatus( ds.getStatus() );
        moodleDatasetDefinition.setName( ds.getName() );
        moodleDatasetDefinition.setType( ds.getType() );
        moodleDatasetDefinition.setDistribution( ds.getDistribution() );
        moodleDatasetDefinition.setMinimum( ds.getMinimum() );
        moodleDatasetDefinition.setMaximum( ds.getMaximum() );
        moodleDatasetDefinition.setDecimals( ds.getDecimals() );
        moodleDatasetDefinition.setItemcount( ds.getItemcount() );
        moodleDatasetDefinition.setZahlenbereich( ds.getZahlenbereich() );
        moodleDatasetDefinition.setZiffern( ds.getZiffern() );
        moodleDatasetDefinition.setEinheit( ds.getEinheit() );
        moodleDatasetDefinition.setId( ds.getId() );

        return moodleDatasetDefinition;
    }

    /**
     * Converts an image DTO into an Image that has no fields copied. Only object identity and the
     * registration in the context carry over, so the same ImageDTO reached from several files maps
     * to one Image.
     */
    @Override
    public Image map(ImageDTO img, CycleAvoidingMappingContext context) {
        Image target = context.getMappedInstance(img, Image.class);
        if ( target != null ) {
            return target;
        }

        if ( img == null ) {
            return null;
        }

        Image image = new Image();
        context.storeMappedInstance( img, image );

        return image;
    }

    /**
     * Builds a QuestionDTO from a Question entity. This is the reverse of map(QuestionDTO), with
     * the same lookup, null and register-first order, and it uses the mapDto overloads and
     * entity-to-DTO list helpers for nested data.
     */
    @Override
    public QuestionDTO mapDto(Question q, CycleAvoidingMappingContext context) {
        QuestionDTO target = context.getMappedInstance(q, QuestionDTO.class);
        if ( target != null ) {
            return target;
        }

        if ( q == null ) {
            return null;
        }

        QuestionDTO questionDTO = new QuestionDTO();
        // Stored before the child lists are converted, so sub-questions, dataset definitions and
        // files that point back to this question receive this same QuestionDTO.
        context.storeMappedInstance( q, questionDTO );

        questionDTO.setName( q.getName() );
        questionDTO.setPunkte( q.getPunkte() );
        questionDTO.setAbzug( q.getAbzug() );
        questionDTO.setAbzugMax( q.getAbzugMax() );
        questionDTO.setHidden( q.getHidden() );
        questionDTO.setTag( q.getTag() );
        questionDTO.setNoAutoCorrect( q.getNoAutoCorrect() );
        questionDTO.setUsecase( q.getUsecase() );
        questionDTO.setSynchronize( q.getSynchronize() );
        questionDTO.setSingle( q.getSingle() );
        questionDTO.setAnswerNumbering( q.getAnswerNumbering() );
        questionDTO.setUnitGradingType( q.getUnitGradingType() );
        questionDTO.setUnitPenalty( q.getUnitPenalty() );
        questionDTO.setShowUnits( q.getShowUnits() );
        questionDTO.setUnitsLeft( q.getUnitsLeft() );
        questionDTO.setAddDocumentsPossible( q.isAddDocumentsPossible() );
        questionDTO.setMaxima( q.getMaxima() );
        questionDTO.setResponseFormat( q.getResponseFormat() );
        questionDTO.setResponseFieldLines( q.getResponseFieldLines() );
        questionDTO.setAttachments( q.getAttachments() );
        questionDTO.setQuestionType( q.getQuestionType() );
        questionDTO.setPlugins( q.getPlugins() );
        questionDTO.setId( q.getId() );
        questionDTO.setDatasetDefinitions( moodleDatasetDefinitionListToMoodleDatasetDefinitionDTOList( q.getDatasetDefinitions(), context ) );
        questionDTO.setSubQuestions( subQuestionListToSubQuestionDTOList( q.getSubQuestions(), context ) );
        // Unlike the entity direction, Moodle texts are set here as a new list, and this list may
        // be null when the entity's list is null.
        questionDTO.setMoodleTexte( moodleTextListToMoodleTextDTOList( q.getMoodleTexte(), context ) );
        questionDTO.setIdUser( q.getIdUser() );
        questionDTO.setMd5( q.getMd5() );
        questionDTO.setUnits( q.getUnits() );
        questionDTO.setRevNrServer( q.getRevNrServer() );
        questionDTO.setSendToParser( q.isSendToParser() );
        questionDTO.setUseSymbolicMode( q.isUseSymbolicMode() );
        questionDTO.setQuestionInfo( q.getQuestionInfo() );

        return questionDTO;
    }

    /**
     * Builds a SubQuestionDTO from a SubQuestion entity. It converts the answers, then the parent,
     * through the shared context.
     */
    @Override
    public SubQuestionDTO mapDto(SubQuestion sq, CycleAvoidingMappingContext context) {
        SubQuestionDTO target = context.getMappedInstance(sq, SubQuestionDTO.class);
        if ( target != null ) {
            return target;
        }

        if ( sq == null ) {
            return null;
        }

        SubQuestionDTO subQuestionDTO = new SubQuestionDTO();
        context.storeMappedInstance( sq, subQuestionDTO );

        subQuestionDTO.setId( sq.getId() );
        subQuestionDTO.setGrade( sq.getGrade() );
        subQuestionDTO.setMode( sq.getMode() );
        subQuestionDTO.setName( sq.getName() );
        subQuestionDTO.setPluginInfo( sq.getPluginInfo() );
        subQuestionDTO.setAnswers( answerListToAnswerDTOList( sq.getAnswers(), context ) );
        subQuestionDTO.setMaxima( sq.getMaxima() );
        // Inside mapDto(Question) the parent entity is already registered, so this returns the
        // QuestionDTO being built instead of converting the question a second time.
        subQuestionDTO.setParent( mapDto( sq.getParent(), context ) );

        return subQuestionDTO;
    }

    /**
     * Builds an AnswerDTO from an Answer entity, copying all fields and resolving the parent
     * sub-question through the context.
     */
    @Override
    public AnswerDTO mapDto(daten.database.Answer a, CycleAvoidingMappingContext context) {
        AnswerDTO target = context.getMappedInstance(a, AnswerDTO.class);
        if ( target != null ) {
            return target;
        }

        if ( a == null ) {
            return null;
        }

        AnswerDTO answerDTO = new AnswerDTO();
        context.storeMappedInstance( a, answerDTO );

        answerDTO.setId( a.getId() );
        // When called from a sub-question's answer list, this finds the SubQuestionDTO already
        // stored and links back to it.
        answerDTO.setParent( mapDto( a.getParent(), context ) );
        answerDTO.setFraction( a.getFraction() );
        answerDTO.setFormat( a.getFormat() );
        answerDTO.setText( a.getText() );
        answerDTO.setFeedback( a.getFeedback() );
        answerDTO.setTolerance( a.getTolerance() );
        answerDTO.setEinheit( a.getEinheit() );
        answerDTO.setCorrectAnswerFormat( a.getCorrectAnswerFormat() );
        answerDTO.setCorrectAnswerLength( a.getCorrectAnswerLength() );
        answerDTO.setMaxima( a.getMaxima() );
        answerDTO.setAnswer( a.getAnswer() );

        return answerDTO;
    }

    /**
     * Builds a MoodleTextDTO from a MoodleText entity. The text is registered before its files are
     * converted, so each file's parent lookup lands on this DTO.
     */
    @Override
    public MoodleTextDTO mapDto(MoodleText t, CycleAvoidingMappingContext context) {
        MoodleTextDTO target = context.getMappedInstance(t, MoodleTextDTO.class);
        if ( target != null ) {
            return target;
        }

        if ( t == null ) {
            return null;
        }

        MoodleTextDTO moodleTextDTO = new MoodleTextDTO();
        context.storeMappedInstance( t, moodleTextDTO );

        moodleTextDTO.setId( t.getId() );
        moodleTextDTO.setFiles( moodleFileListToMoodleFileDTOList( t.getFiles(), context ) );
        moodleTextDTO.setFormat( t.getFormat() );
        moodleTextDTO.setText( t.getText() );

        return moodleTextDTO;
    }

    /**
     * Builds a MoodleFileDTO from a MoodleFile entity. Here the id is copied without a cast, and
     * the parent and image are resolved through the context.
     */
    @Override
    public MoodleFileDTO mapDto(MoodleFile f, CycleAvoidingMappingContext context) {
        MoodleFileDTO target = context.getMappedInstance(f, MoodleFileDTO.class);
        if ( target != null ) {
            return target;
        }

        if ( f == null ) {
            return null;
        }

        MoodleFileDTO moodleFileDTO = new MoodleFileDTO();
        context.storeMappedInstance( f, moodleFileDTO );

        moodleFileDTO.setId( f.getId() );
        moodleFileDTO.setParent( mapDto( f.getParent(), context ) );
        // Uses mapDto(Image), which copies no fields. The DTO therefore receives an empty
        // ImageDTO, or null when the entity has no image.
        moodleFileDTO.setImage( mapDto( f.getImage(), context ) );
        moodleFileDTO.setTagWidth( f.getTagWidth() );
        moodleFileDTO.setBreite( f.getBreite() );
        moodleFileDTO.setTagHeight( f.getTagHeight() );
        moodleFileDTO.setTagAlt( f.getTagAlt() );
        moodleFileDTO.setTagTitle( f.getTagTitle() );
        moodleFileDTO.setTagStyle( f.getTagStyle() );
        moodleFileDTO.setFilename( f.getFilename() );

        return moodleFileDTO;
    }

    /**
     * Builds a MoodleDatasetDefinitionDTO from its entity. Unlike the entity direction, it also
     * links the parent Question.
     */
    @Override
    public MoodleDatasetDefinitionDTO mapDto(MoodleDatasetDefinition ds, CycleAvoidingMappingContext context) {
        MoodleDatasetDefinitionDTO target = context.getMappedInstance(ds, MoodleDatasetDefinitionDTO.class);
        if ( target != null ) {
            return target;
        }

        if ( ds == null ) {
            return null;
        }

        MoodleDatasetDefinitionDTO moodleDatasetDefinitionDTO = new MoodleDatasetDefinitionDTO();
        context.storeMappedInstance( ds, moodleDatasetDefinitionDTO );

        moodleDatasetDefinitionDTO.setId( ds.getId() );
        // Inside mapDto(Question) the parent is already registered, so this returns the
        // QuestionDTO under construction rather than mapping the question again.
        moodleDatasetDefinitionDTO.setParent( mapDto( ds.getParent(), context ) );
        moodleDatasetDefinitionDTO.setStatus( ds.getStatus() );
        moodleDatasetDefinitionDTO.setName( ds.getName() );
        moodleDatasetDefinitionDTO.setType( ds.getType() );
        moodleDatasetDefinitionDTO.setEinheit( ds.getEinheit() );
        moodleDatasetDefinitionDTO.setDistribution( ds.getDistribution() );
        moodleDatasetDefinitionDTO.setMinimum( ds.getMinimum() );
        moodleDatasetDefinitionDTO.setMaximum( ds.getMaximum() );
        moodleDatasetDefinitionDTO.setDecimals( ds.getDecimals() );
        moodleDatasetDefinitionDTO.setItemcount( ds.getItemcount() );
        moodleDatasetDefinitionDTO.setZahlenbereich( ds.getZahlenbereich() );
        moodleDatasetDefinitionDTO.setZiffern( ds.getZiffern() );
        moodleDatasetDefinitionDTO.setItems( ds.getItems() );

        return moodleDatasetDefinitionDTO;
    }

    /**
     * Creates an empty ImageDTO for the given Image and registers it, so repeated references to
     * one Image yield one ImageDTO.
     */
    @Override
    public ImageDTO mapDto(Image img, CycleAvoidingMappingContext context) {
        ImageDTO target = context.getMappedInstance(img, ImageDTO.class);
        if ( target != null ) {
            return target;
        }

        if ( img == null ) {
            return null;
        }

        ImageDTO imageDTO = new ImageDTO();
        context.storeMappedInstance( img, imageDTO );

        return imageDTO;
    }

    /**
     * Converts a list of dataset definition DTOs into a new ArrayList of entities, in the same
     * order. The source list itself is used as the context key.
     */
    protected List<MoodleDatasetDefinition> moodleDatasetDefinitionDTOListToMoodleDatasetDefinitionList(List<MoodleDatasetDefinitionDTO> list, CycleAvoidingMappingContext context) {
        // The context is queried with the raw List class, so the result is an unchecked list. The
        // same source list instance seen a second time returns the target list built the first
        // time.
        List<MoodleDatasetDefinition>  target = context.getMappedInstance(list, List.class);
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        // Presizing to the source size avoids regrowth. An empty source yields an empty, non-null
        // list.
        List<MoodleDatasetDefinition> mapped = new ArrayList<>( list.size() );
        // Registered before the loop so that an element pointing back at this same list instance
        // receives this target list.
        context.storeMappedInstance( list, mapped );

        // Each element goes through the single-object map. A null element passes through that
        // method's lookup and null check, so it is added as whatever that method returns for null.
        for ( MoodleDatasetDefinitionDTO moodleDatasetDefinitionDTO : list ) {
            mapped.add( map( moodleDatasetDefinitionDTO, context ) );
        }

        return mapped;
    }

    /**
     * Converts sub-question DTOs one by one through map(SubQuestionDTO). Their parent references
     * resolve through the question already stored by the caller.
     */
    protected List<SubQuestion> subQuestionDTOListToSubQuestionList(List<SubQuestionDTO> list, CycleAvoidingMappingContext context) {
        List<SubQuestion>  target = context.getMappedInstance(list, List.class);
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<SubQuestion> mapped = new ArrayList<>( list.size() );
        context.storeMappedInstance( list, mapped );

        for ( SubQuestionDTO subQuestionDTO : list ) {
            mapped.add( map( subQuestionDTO, context ) );
        }

        return mapped;
    }

    /**
     * Converts Moodle text DTOs in order. A null source list returns null, which makes
     * map(QuestionDTO) skip appending texts.
     */
    protected List<MoodleText> moodleTextDTOListToMoodleTextList(List<MoodleTextDTO> list, CycleAvoidingMappingContext context) {
        List<MoodleText>  target = context.getMappedInstance(list, List.class);
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<MoodleText> mapped = new ArrayList<>( list.size() );
        context.storeMappedInstance( list, mapped );

        for ( MoodleTextDTO moodleTextDTO : list ) {
            mapped.add( map( moodleTextDTO, context ) );
        }

        return mapped;
    }

    /**
     * Converts answer DTOs in order. Each answer's parent link is resolved by map(AnswerDTO)
     * against the sub-question already registered.
     */
    protected List<daten.database.Answer> answerDTOListToAnswerList(List<AnswerDTO> list, CycleAvoidingMappingContext context) {
        List<daten.database.Answer>  target = context.getMappedInstance(list, List.class);
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<daten.database.Answer> mapped = new ArrayList<>( list.size() );
        context.storeMappedInstance( list, mapped );

        for ( AnswerDTO answerDTO : list ) {
            mapped.add( map( answerDTO, context ) );
        }

        return mapped;
    }

    /**
     * Converts file DTOs in order into a new list. Each file's parent lookup returns the
     * MoodleText that requested this list.
     */
    protected List<MoodleFile> moodleFileDTOListToMoodleFileList(List<MoodleFileDTO> list, CycleAvoidingMappingContext context) {
        List<MoodleFile>  target = context.getMappedInstance(list, List.class);
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<MoodleFile> mapped = new ArrayList<>( list.size() );
        context.storeMappedInstance( list, mapped );

        for ( MoodleFileDTO moodleFileDTO : list ) {
            mapped.add( map( moodleFileDTO, context ) );
        }

        return mapped;
    }

    /**
     * Entity-to-DTO counterpart of the dataset definition helper. It uses the same list-identity
     * lookup, registers before the loop, and preserves order.
     */
    protected List<MoodleDatasetDefinitionDTO> moodleDatasetDefinitionListToMoodleDatasetDefinitionDTOList(List<MoodleDatasetDefinition> list, CycleAvoidingMappingContext context) {
        List<MoodleDatasetDefinitionDTO>  target = context.getMappedInstance(list, List.class);
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<MoodleDatasetDefinitionDTO> mapped = new ArrayList<>( list.size() );
        context.storeMappedInstance( list, mapped );

        for ( MoodleDatasetDefinition moodleDatasetDefinition : list ) {
            mapped.add( mapDto( moodleDatasetDefinition, context ) );
        }

        return mapped;
    }

    /**
     * Converts sub-question entities through mapDto(SubQuestion). When called from
     * mapDto(Question), each element's parent is the QuestionDTO already stored.
     */
    protected List<SubQuestionDTO> subQuestionListToSubQuestionDTOList(List<SubQuestion> list, CycleAvoidingMappingContext context) {
        List<SubQuestionDTO>  target = context.getMappedInstance(list, List.class);
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<SubQuestionDTO> mapped = new ArrayList<>( list.size() );
        context.storeMappedInstance( list, mapped );

        for ( SubQuestion subQuestion : list ) {
            mapped.add( mapDto( subQuestion, context ) );
        }

        return mapped;
    }

    /**
     * Converts Moodle text entities into DTOs in order, returning null for a null source list.
     */
    protected List<MoodleTextDTO> moodleTextListToMoodleTextDTOList(List<MoodleText> list, CycleAvoidingMappingContext context) {
        List<MoodleTextDTO>  target = context.getMappedInstance(list, List.class);
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<MoodleTextDTO> mapped = new ArrayList<>( list.size() );
        context.storeMappedInstance( list, mapped );

        for ( MoodleText moodleText : list ) {
            mapped.add( mapDto( moodleText, context ) );
        }

        return mapped;
    }

    /**
     * Converts answer entities into DTOs in order. Each element's parent link resolves to the
     * already registered SubQuestionDTO.
     */
    protected List<AnswerDTO> answerListToAnswerDTOList(List<daten.database.Answer> list, CycleAvoidingMappingContext context) {
        List<AnswerDTO>  target = context.getMappedInstance(list, List.class);
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<AnswerDTO> mapped = new ArrayList<>( list.size() );
        context.storeMappedInstance( list, mapped );

        for ( daten.database.Answer answer : list ) {
            mapped.add( mapDto( answer, context ) );
        }

        return mapped;
    }

    /**
     * Converts file entities into DTOs in order. Parent and image references resolve through the
     * shared context.
     */
    protected List<MoodleFileDTO> moodleFileListToMoodleFileDTOList(List<MoodleFile> list, CycleAvoidingMappingContext context) {
        List<MoodleFileDTO>  target = context.getMappedInstance(list, List.class);
        if ( target != null ) {
            return target;
        }

        if ( list == null ) {
            return null;
        }

        List<MoodleFileDTO> mapped = new ArrayList<>( list.size() );
        context.storeMappedInstance( list, mapped );

        for ( MoodleFile moodleFile : list ) {
            mapped.add( mapDto( moodleFile, context ) );
        }

        // The returned list is the same instance that was stored in the context, so later lookups
        // of the source list return this list with its elements filled in.
        return mapped;
    }
}
